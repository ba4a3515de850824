package com.daldano.tv;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;
import java.util.ArrayList;

public class MainActivity extends Activity implements AppAdapter.TileListener {
    // Last tile the user focused, kept across rebuilds so returning from an app
    // lands back on the same icon.
    public static int lastFocused;
    public static String lastFocusedKey;
    public AppAdapter adapter;
    public View ambient;
    public boolean animations;
    // The App Library panel, when it is open.
    public AppLibraryDialog appLibrary;
    public View btnInputs;
    public TextView btnWifi;
    // The setup-card dialog, when open; tracked so the screensaver does not open over it.
    public Dialog cardPrompt;
    public ChildLock childLock;
    public GlassView glass;
    public boolean glassShown;
    public RecyclerView grid;
    public boolean headerResumed;
    public View hero;
    public ImageView heroArt;
    public boolean heroShown;
    public String inputAction;
    public String inputUriScheme;
    // Return focus to the App Library button on the next window focus.
    public boolean libraryFocusPending;
    public String liveTvPkg;
    // Key of the tile currently picked up for reordering.
    public String movingKey;
    public PopupWindow openPopup;
    public PondSurface pond;
    public boolean reducedMotion;
    public boolean reordering;
    public FrameLayout root;
    public boolean screensaverOpening;
    public String sourcePanelAction;
    public String sourcePanelExtra;
    public String sourcePanelService;
    public boolean tilesReady;
    public boolean topMenu;
    public final ScreensaverIdle screensaverIdle = new ScreensaverIdle();
    public final Runnable showIdleScreensaver = () -> openScreensaver();
    public final ArrayList pondButtons = new ArrayList<>();
    public final Handler handler;

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        restartIdleScreensaver();
        if (hasFocus) {
            startPendingSettingsReorder();
            // Focus is not pulled out of an open App Library.
            if (libraryFocusPending && appLibrary == null) focusLibrary();
            showCardPrompt();
        }
    }

    public final void open(Intent intent) {
        if (childLock.showIfLocked()) return;
        TvMetrics.action(this, "android.intent.action.MAIN".equals(intent.getAction()) ? "launch_app" : "open_settings");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show(); }
    }

    // Switch to a TV input: first through the vendor input action with the mapped source
    // number of the input's parent, then through the live TV app, then any viewer.
    public final void openInput(String inputId) {
        if (childLock.showIfLocked()) return;
        TvMetrics.action(this, "switch_input");
        TvInputManager tvm = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        String parentId = inputId;
        if (tvm != null) {
            try {
                TvInputInfo info = tvm.getTvInputInfo(inputId);
                // Sources are mapped by the parent input when there is one; the original id is
                // still used for the channel URI.
                if (info != null && info.getParentId() != null) parentId = info.getParentId();
            } catch (RuntimeException ignored) {}
        }
        Integer source = mappedSource(parentId);
        // A missing or negative mapping, or no vendor action, skips straight to the channel URI.
        if (source != null && source.intValue() >= 0 && !inputAction.isEmpty()) {
            try {
                startActivity(new Intent(inputAction).putExtra("input", source.intValue())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
        // With no scheme configured, the viewer is matched by the channel MIME type; otherwise
        // only the URI scheme is swapped.
        Intent im = (inputUriScheme.isEmpty()
                ? new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "vnd.android.cursor.item/channel")
                : new Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme(inputUriScheme).build()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!liveTvPkg.isEmpty()) {
            try {
                // A copy is used so that setPackage does not restrict the generic viewer fallback
                // below.
                startActivity(new Intent(im).setPackage(liveTvPkg));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        try {
            startActivity(im);
        } catch (ActivityNotFoundException | SecurityException e) {
            if (inputAction.isEmpty()) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            open(new Intent(inputAction).setDataAndType(uri, "vnd.android.cursor.item/channel"));
        }
    }

    public final boolean openInputsIfAsked(Intent i) {
        if (i != null && "com.android.tv.action.VIEW_INPUTS".equals(i.getAction())) {
            // Replace the intent so the request is handled once and later getIntent() calls see
            // plain MAIN.
            setIntent(new Intent(Intent.ACTION_MAIN));
            // Start from the inputs button, or the settings button when that one is not shown,
            // as soon as its anchor is laid out.
            View anchor = (topMenu || btnInputs.getVisibility() != View.VISIBLE)
                    ? findViewById(R.id.btnSettings) : btnInputs;
            if (anchor.isLaidOut()) {
                anchor.post(new Runnable() { public void run() { openSourcePanel(); } });
            } else {
                anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Remove the listener so the panel opens on the first layout only.
                        anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        anchor.post(new Runnable() { public void run() { openSourcePanel(); } });
                    }
                });
            }
            return true;
        }
        return false;
    }

    public final boolean openLauncherSettingsIfAsked(Intent i) {
        if (i != null && "com.daldano.tv.action.LAUNCHER_SETTINGS".equals(i.getAction())) {
            setIntent(new Intent(Intent.ACTION_MAIN));
            startActivityForResult(new Intent(this, LauncherSettingsActivity.class), 42);
            return true;
        }
        return false;
    }

    // Open the screensaver from a copy of the current window, unless something is on
    // screen that it must not cover.
    public final void openScreensaver() {
        if (pond == null && headerResumed && hasWindowFocus() && !screensaverOpening && !reordering
                && appLibrary == null) {
            PopupWindow popup = openPopup;
            if (popup == null || !popup.isShowing()) {
                Dialog prompt = cardPrompt;
                if (prompt == null || !prompt.isShowing()) {
                    // Set before the asynchronous copy so further idle triggers cannot start a
                    // second copy.
                    screensaverOpening = true;
                    root.removeCallbacks(showIdleScreensaver);
                    screensaverIdle.active = false;
                    // createBitmap throws on a zero size, which the root has before its first
                    // layout.
                    Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888);
                    try {
                        PixelCopy.request(getWindow(), bm, result -> {
                            screensaverOpening = false;
                            // A pond may have opened while the copy was pending; the bitmap is
                            // recycled whenever it is not handed to a pond.
                            if (result != PixelCopy.SUCCESS || pond != null) {
                                bm.recycle();
                                restartIdleScreensaver();
                                return;
                            }
                            pond = new PondSurface(this, bm);
                            root.addView(pond);
                        }, handler);
                    } catch (IllegalArgumentException badTarget) {
                        bm.recycle();
                        screensaverOpening = false;
                        restartIdleScreensaver();
                    }
                }
            }
        }
    }

    // Opens the configured source panel; the extra is given as "name=<int>".
    public final void openSourcePanel() {
        if (childLock.showIfLocked()) return;
        Intent i = new Intent(sourcePanelAction);
        ComponentName cn = ComponentName.unflattenFromString(sourcePanelService);
        if (cn != null) i.setComponent(cn);
        int eq = sourcePanelExtra.indexOf('=');
        // eq > 0 refuses an empty name; for "source=3" an int extra source = 3 is added, and a
        // value that is not an int leaves the extra out.
        if (eq > 0) {
            try { i.putExtra(sourcePanelExtra.substring(0, eq).trim(),
                    Integer.parseInt(sourcePanelExtra.substring(eq + 1).trim())); }
            catch (NumberFormatException ignored) {}
        }
        try {
            // A target that resolves to no activity is tried as a service; any failure shows the
            // not-available toast.
            if (getPackageManager().resolveActivity(i, 0) != null) startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else startService(i);
        } catch (Exception noPanel) { Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show(); }
    }

    // Pick up a tile for reordering; positions past the movable tiles are refused.
    public final void pickUp(int adapterPos) {
        // Only the first movableCount() positions can be reordered.
        if (adapterPos >= adapter.movableCount()) return;
        movingKey = adapter.keyAt(adapterPos);
        dimOthers();
    }

    // Keep the pond buttons as a block directly left of the inputs button (or the Wi-Fi
    // button when inputs is hidden), keeping focus on a pond button that had it.
    public final void positionPondButtons() {
        ArrayList<View> buttons = (ArrayList<View>) pondButtons;
        if (buttons.isEmpty()) return;
        ViewGroup row = (ViewGroup) findViewById(R.id.topButtons);
        View anchor = btnInputs.getVisibility() == View.VISIBLE ? btnInputs : btnWifi;
        int first = row.indexOfChild(buttons.get(0));
        // The block is already in place when the first button's index plus the button count equals
        // the anchor's index.
        if (first >= 0 && first + buttons.size() == row.indexOfChild(anchor)) return;
        // Read before removal, because removing the focused view drops its focus.
        View focused = getCurrentFocus();
        // Remove every button first, then insert each at the anchor's current index; the anchor
        // shifts right after each insert, so the buttons keep their list order.
        for (View b : buttons) row.removeView(b);
        for (View b : buttons) row.addView(b, row.indexOfChild(anchor));
        if (buttons.contains(focused)) focused.requestFocus();
    }

    public final void reloadApps(boolean takeFocus, boolean rebuildTiles, boolean animate) {
        cancelPendingFocusScroll();
        // The library button tile sits one past the last app item, so its holder is looked up at
        // items.size(); this is read before reloadTiles() can rebind or recycle it.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(adapter.items.size());
        boolean libraryHadFocus = adapter.isLibraryAt(adapter.items.size()) && holder != null
                && holder.itemView.findViewById(R.id.btnLibrary) != null
                && holder.itemView.findViewById(R.id.btnLibrary).hasFocus();
        String savedKey = lastFocusedKey;
        int savedFocused = lastFocused;
        boolean refocus = appLibrary == null && (takeFocus || grid.hasFocus());
        if (refocus) {
            // Hide glass and hero so they reveal again once focus lands; cancelling the art
            // animation stops a running fade from restoring alpha.
            glassShown = false;
            glass.setAlpha(0.0F);
            heroShown = false;
            hero.setAlpha(0.0F);
            ambient.setAlpha(0.0F);
            heroArt.animate().cancel();
            heroArt.setAlpha(0.0F);
        }
        if (rebuildTiles) reloadTiles();
        if (takeFocus && animate && animations && !reducedMotion) {
            grid.scheduleLayoutAnimation();
            // Without a rebuild nothing else triggers a redraw, and the scheduled animation needs
            // one.
            if (!rebuildTiles) grid.invalidate();
        }
        if (refocus) {
            if (libraryHadFocus) {
                grid.post(this::focusLibrary);
            } else {
                // Captured now because the posted runnable runs after layout, when these fields
                // may have changed.
                boolean libraryPending = libraryFocusPending;
                String key = lastFocusedKey;
                int focused = lastFocused;
                grid.post(() -> {
                    // Put focus back on the tile that had it before the reload.
                    int position = adapter.positionOf(key);
                    // A key that is still present wins; otherwise the old index is clamped into
                    // the list, e.g. old index 7 with 5 items now gives 4.
                    lastFocused = Math.max(0, Math.min(position >= 0 ? position : focused, adapter.items.size() - 1));
                    lastFocusedKey = adapter.keyAt(lastFocused);
                    if (libraryPending && appLibrary == null) {
                        focusLibrary();
                    } else {
                        grid.scrollToPosition(lastFocused);
                        RecyclerView.ViewHolder target = grid.findViewHolderForAdapterPosition(lastFocused);
                        if (target != null) target.itemView.requestFocus();
                    }
                    // Tiles count as ready only after focus is restored; the pending reorder and
                    // the card prompt depend on that.
                    tilesReady = true;
                    startPendingSettingsReorder();
                    showCardPrompt();
                });
            }
        } else {
            int position = adapter.positionOf(savedKey);
            int target = lastFocused = Math.max(0,
                    Math.min(position >= 0 ? position : savedFocused, adapter.items.size() - 1));
            lastFocusedKey = adapter.keyAt(target);
            // The saved tile is gone, so the hero still shows art for a tile that no longer
            // exists.
            if (position < 0) hideHero();
            tilesReady = true;
            startPendingSettingsReorder();
            showCardPrompt();
        }
    }
}
