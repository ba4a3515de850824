package com.daldano.tv;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements AppAdapter.TileListener {

    /**
     * Static, so the value is shared by every instance of this activity and outlives a recreation
     * within the same process.
     */
    public static int COLUMNS = 4;
    public static int lastFocused = 0;

    public FrameLayout root;

    public WallpaperPlayer wallpaperPlayer;

    public RemoteWallpaper remoteWallpaper;
    public int screensaverMinutes;

    public final ScreensaverIdle screensaverIdle = new ScreensaverIdle();

    /**
     * Kept as one instance so that removeCallbacks in restartIdleScreensaver can find and cancel
     * the same posted runnable.
     */
    public final Runnable showIdleScreensaver = this::startScreensaver;

    // Restart the idle countdown; it only runs without a pond while the
    // header is resumed and the window has focus.
    public final void restartIdleScreensaver() {
        if (root == null) return;
        // Any pending countdown is dropped first, so at most one is ever posted.
        root.removeCallbacks(showIdleScreensaver);
        if (pond == null && headerResumed && hasWindowFocus()) {
            long now = SystemClock.elapsedRealtime();
            int minutes = ScreensaverIdle.minutes(screensaverMinutes);
            screensaverIdle.active = minutes > 0;
            // The long multiplier keeps large minute values from overflowing int; 5 minutes gives
            // a deadline 300000 ms after now.
            screensaverIdle.deadline = minutes * 60000L + now;
            // Measured against a fresh clock reading and clamped at zero, so a deadline already
            // passed fires at once; -1 means no countdown.
            long wait = screensaverIdle.active
                ? Math.max(0L, screensaverIdle.deadline - SystemClock.elapsedRealtime())
                : -1L;
            if (wait >= 0) root.postDelayed(showIdleScreensaver, wait);
        } else {
            screensaverIdle.active = false;
        }
    }
    public RecyclerView grid;
    public AppAdapter adapter;
    public View btnInputs;
    public boolean topMenu;
    public boolean inputsConnectedOnly;
    public boolean coocaaSources;
    public boolean cinematic;
    public String glowStyle;
    // Live TV input and package; the package pin keeps the intent on the TV app.
    public String liveTvInputId;
    public String liveTvPkg;
    public String sourcePanelService;
    public boolean headerResumed;
    public Dialog cardPrompt;
    public int ambientColor = Color.WHITE;
    public boolean moduleCards;
    public List cards = java.util.Collections.emptyList();
    public View ambient;
    public ValueAnimator ambientAnimator;
    public boolean tilesReady;
    public boolean settingsRecreationPending;
    public boolean promptsPaused;
    public float density;
    public PondSurface pond;
    public boolean reordering;

    public final void setAmbient(int c) {
        // Returns early only when the colour is unchanged and the background already exists; the
        // first call always builds it.
        if (c == ambientColor && ambient.getBackground() != null) return;
        ambientColor = c;
        // The gradient bitmap is colour-independent, built once and re-tinted.
        android.graphics.drawable.BitmapDrawable d =
            (android.graphics.drawable.BitmapDrawable) ambient.getBackground();
        if (d == null) {
            // A small 16:9 bitmap, stretched to the view by Gravity.FILL below.
            int w = 480, h = 270;
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas g = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (cinematic) {
                // Anchored near the top, on the side chosen by the menu bar.
                boolean leftMenu =
                    getResources().getBoolean(R.bool.rtl_menu_bar);
                p.setShader(new RadialGradient(w * (leftMenu ? 0.20f : 0.80f),
                    h * 0.06f, w * 0.78f, new int[]{0xA6FFFFFF,
                    0x47FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            } else if ("horizon".equals(glowStyle)) {
                // Top-to-bottom fade plus a bloom centred above the top edge.
                p.setShader(new LinearGradient(0, 0, 0, h * 0.75f,
                    new int[]{0x66FFFFFF, 0x24FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
                // The horizon style paints twice: this fade first, then the radial bloom at the
                // shared drawRect below, on top of it.
                g.drawRect(0, 0, w, h, p);
                p.setShader(new RadialGradient(w * 0.5f, -h * 0.25f, w * 0.55f,
                    new int[]{0x40FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            } else {
                // Glow centred in the upper left part of the screen.
                p.setShader(new RadialGradient(w * 0.32f, h * 0.42f, w * 0.62f,
                    new int[]{0x5CFFFFFF, 0x26FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            }
            g.drawRect(0, 0, w, h, p);
            d = new android.graphics.drawable.BitmapDrawable(getResources(), b);
            d.setGravity(Gravity.FILL);
            ambient.setBackground(d);
        }
        // Tint with the colour made opaque.
        d.setTint(0xFF000000 | c);
    }

    public final void setUpWallpapers(Config cfg) {
        wallpaperPlayer = new WallpaperPlayer(this, root, cfg);
        // wallpaperPlayer must be assigned before these method references are bound; a reference
        // on a null receiver throws at once.
        RemoteWallpaper wallpaper = remoteWallpaper = new RemoteWallpaper(this, root, cfg,
            wallpaperPlayer::setLocalPause);
        wallpaperPlayer.onImageChanged = wallpaper::onLocalImageChanged;
    }

    public final void showCardPrompt() {
        // Also blocks while a prompt is open, because cardPrompt is only cleared on dismiss.
        if (!moduleCards || !tilesReady || promptsPaused || cardPrompt != null
            || !hasWindowFocus() || isFinishing() || reordering
            || cards.isEmpty() || Shamsi.broken) return;
        Shamsi.run(() -> {
            // Rechecked inside the callback; cards.get(0) below needs a non-empty list.
            if (promptsPaused || isFinishing() || cards.isEmpty()) return;
            ModuleCard c = (ModuleCard) cards.get(0);
            cardPrompt = new AlertDialog.Builder(this)
                .setTitle(Shamsi.ui("نمایش کارت " + c.title + "؟"))
                .setMessage(Shamsi.ui("صفحهٔ اصلی مثل یک TV"
                    + " Box واقعی: هر ماژول یه کارت بزرگ و"
                    + "متحرک بالا. همین الان تستش کن."
                    + " بعداً: تنظیمات."))
                .setPositiveButton(Shamsi.ui("نمایش:"
                    + " " + c.title), (d2, w) ->
                    TvMetrics.action(this, "module_prompt_accept"))
                .setNegativeButton(Shamsi.ui("نه ممنونم"), (d2, w) ->
                    TvMetrics.action(this, "module_prompt_reject"))
                .setOnDismissListener(d2 -> cardPrompt = null)
                .create();
            cardPrompt.show();
            TvMetrics.action(this, "module_prompt_show");
        }, null);
    }

    // Inputs popup, anchored to the inputs or the settings button.
    public final void showInputs() {
        TvMetrics.action(this, "open_inputs");
        // Coocaa firmware lists its sources separately.
        List<CoocaaSources.Source> cc =
            coocaaSources ? CoocaaSources.list(this)
                : java.util.Collections.emptyList();
        // Without coocaa sources or Live TV, hand off to the TV's own panel.
        if (cc.isEmpty() && !sourcePanelService.isEmpty()
            && liveTvIntent() == null) { openSourcePanel(); return; }
        View anchor = (!topMenu && btnInputs.getVisibility() == View.VISIBLE)
            ? btnInputs : findViewById(R.id.btnSettings);
        boolean settingsAnchor = anchor != btnInputs;
        View content = getLayoutInflater().inflate(
            R.layout.popup_inputs, root, false);
        LinearLayout rows = content.findViewById(R.id.rows);
        // The popup is never narrower than the anchor or 150 dp.
        int minWidth = Math.max(anchor.getWidth(), (int) (150 * density));
        PopupWindow popup = glassPopup(content, minWidth);

        TvInputManager tim = (TvInputManager)
            getSystemService(Context.TV_INPUT_SERVICE);
        ArrayList<View> extra = new ArrayList<>();
        // When the stored id is the channels content URI, any system tuner qualifies and the
        // launch goes through the resolved component.
        boolean channelsUri = TvContract.Channels.CONTENT_URI.toString()
            .equals(liveTvInputId);

        // If several HDMI inputs all report connected, the states are not
        // trusted and the rows show no state.
        // For Live TV, prefer HW ids, then ids that are not analog.
        String liveTv = null;
        if (tim != null) {
            // Copied before sorting, so the manager's list is left untouched; rows follow a
            // case-insensitive label order.
            List<TvInputInfo> inputs = new ArrayList<>(tim.getTvInputList());
            Collections.sort(inputs, (a, b) ->
                String.valueOf(a.loadLabel(this))
                    .compareToIgnoreCase(String.valueOf(b.loadLabel(this))));
            java.util.Set<String> parentIds = new java.util.HashSet<>();
            for (TvInputInfo input : inputs) parentIds.add(input.getId());
            java.util.Map<String, List<TvInputInfo>> passthroughByParent =
                new java.util.HashMap<>();
            // Groups visible passthrough children under a parent that is itself listed; the
            // parent's row is then replaced by one row per child.
            for (TvInputInfo input : inputs) {
                String parentId = input.getParentId();
                if (parentId != null && parentIds.contains(parentId)
                    && input.isPassthroughInput()
                    && !input.isHidden(this)) {
                    List<TvInputInfo> children =
                        passthroughByParent.get(parentId);
                    if (children == null) {
                        children = new ArrayList<>();
                        passthroughByParent.put(parentId, children);
                    }
                    children.add(input);
                }
            }
            // Counts only top-level passthrough HDMI inputs; children of listed parents are left
            // out.
            int hdmi = 0;
            int connected = 0;
            for (TvInputInfo input : inputs) {
                if (!input.isPassthroughInput()
                    || input.getType() != TvInputInfo.TYPE_HDMI
                    || (input.getParentId() != null
                    && parentIds.contains(input.getParentId()))) {
                    continue;
                }
                hdmi++;
                int state = tim.getInputState(input.getId());
                if (state == TvInputManager.INPUT_STATE_CONNECTED) {
                    connected++;
                }
            }
            // A single connected HDMI input is still trusted; with 3 inputs all connected, every
            // row shows no state.
            boolean allHdmiConnected = hdmi > 1 && connected == hdmi;
            boolean liveTvHw = false;
            boolean liveTvAnalog = false;
            boolean addedSeparator = false;
            for (TvInputInfo input : inputs) {
                // Tuners are ranked before the passthrough filter below, since they are not
                // passthrough inputs.
                if (input.getType() == TvInputInfo.TYPE_TUNER
                    && (input.getServiceInfo().applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                    && (liveTvInputId.isEmpty() || channelsUri
                    || liveTvInputId.equals(input.getId()))) {
                    boolean hw = input.getId().matches(".*/HW\\d+$");
                    boolean analog = input.getId().toLowerCase(Locale.ROOT)
                        .contains("analog");
                    // Ranking: an id ending in /HW plus digits wins, then a non-analog id, then
                    // the lexically smallest id.
                    if (liveTv == null || (hw && !liveTvHw)
                        || (hw == liveTvHw && liveTvAnalog && !analog)
                        || (hw == liveTvHw && analog == liveTvAnalog
                        && input.getId().compareTo(liveTv) < 0)) {
                        liveTv = input.getId();
                        liveTvHw = hw;
                        liveTvAnalog = analog;
                    }
                }
                if (!input.isPassthroughInput() || input.isHidden(this)) {
                    continue;
                }
                // Inputs mapped to -1 are left out.
                if (Integer.valueOf(-1)
                    .equals(mappedSource(input.getId()))) continue;
                // Child inputs are listed under their parent.
                boolean childInput = input.getParentId() != null
                    && parentIds.contains(input.getParentId());
                if (childInput) continue;
                CharSequence rawLabel = input.loadLabel(this);
                String base = rawLabel == null ? input.getId()
                    : rawLabel.toString();
                boolean hdmiInput =
                    input.getType() == TvInputInfo.TYPE_HDMI;
                // A label of "2" on an HDMI input becomes "HDMI 2".
                if (hdmiInput &&
                    !base.toUpperCase(Locale.ROOT).contains("HDMI"))
                    base = "HDMI " + base;
                String custom = Shamsi.tidy(input.loadCustomLabel(this));
                // A custom label equal to the base label is ignored, so the text is not doubled.
                boolean hasCustom = custom != null && custom.length() > 0
                    && !custom.equals(base);
                // The separator goes in only when a row already exists; with connected-only
                // filtering it stays hidden until "more" is pressed.
                if (!hdmiInput && rows.getChildCount() > 0 && !addedSeparator) {
                    View separator = addSeparator(rows);
                    if (inputsConnectedOnly) {
                        separator.setVisibility(View.GONE);
                        extra.add(separator);
                    }
                }
                // Only one separator goes before the non-HDMI inputs.
                if (!hdmiInput) addedSeparator = true;
                // Passthrough children get one row each, named after the parent.
                List<TvInputInfo> children = passthroughByParent.get(input.getId());
                if (children != null) {
                    for (TvInputInfo child : children) {
                        String childLabel = Shamsi.tidy(child.loadCustomLabel(this));
                        CharSequence displayChild = childLabel != null && childLabel.length() != 0
                            ? childLabel : hasCustom ? custom : child.loadLabel(this);
                        String text = displayChild == null || displayChild.length() == 0
                            ? base : displayChild + " · " + base;
                        String inputId = child.getId();
                        // A state of -1 means no state is shown and the row is never hidden for
                        // being disconnected.
                        int state = allHdmiConnected ? -1 : tim.getInputState(inputId);
                        View row = addInputRow(rows, popup, R.drawable.ic_input, text, state,
                            () -> TvInputLauncher.open(this, inputId));
                        if (inputsConnectedOnly
                            && state != -1
                            && state != TvInputManager.INPUT_STATE_CONNECTED) {
                            row.setVisibility(View.GONE);
                            extra.add(row);
                        }
                    }
                    continue;
                }
                String text = hasCustom ? custom + " \u00b7 " + base : base;
                String inputId = input.getId();
                // Non-HDMI rows never carry a state.
                int state = hdmiInput && !allHdmiConnected ? tim.getInputState(inputId) : -1;
                View row = addInputRow(rows, popup, hdmiInput ? R.drawable.ic_input : R.drawable.ic_av, text, state,
                    () -> TvInputLauncher.open(this, inputId));
                // With connected-only filtering, non-HDMI rows are always hidden; HDMI rows only
                // when a known state is not connected.
                if (inputsConnectedOnly && (!hdmiInput
                    || state != -1
                    && state != TvInputManager.INPUT_STATE_CONNECTED)) {
                    row.setVisibility(View.GONE);
                    extra.add(row);
                }
            }
        }
        if (!extra.isEmpty()) {
            View more = getLayoutInflater().inflate(
                R.layout.item_input, rows, false);
            ((ImageView) more.findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_input);
            ((TextView) more.findViewById(R.id.title))
                .setText(R.string.more_inputs);
            more.findViewById(R.id.status).setVisibility(View.GONE);
            more.findViewById(R.id.dot).setVisibility(View.GONE);
            // Reveals every hidden row and separator, then removes itself so it runs once.
            more.setOnClickListener(u -> {
                for (View v : extra) v.setVisibility(View.VISIBLE);
                rows.removeView(more);
            });
            rows.addView(more);
        }
        // Hidden rows and the "more" row count as children, so Coocaa sources appear only when no
        // TV input produced a row.
        if (rows.getChildCount() == 0) {
            for (CoocaaSources.Source s : cc) {
                int icon = "HDMI".equals(s.name) ? R.drawable.ic_input
                    : "VOD".equals(s.name) ? R.drawable.ic_livetv
                    : R.drawable.ic_av;
                Runnable act = () -> CoocaaSources.open(this, s);
                addInputRow(rows, popup, icon, s.label, -1, act);
            }
        }
        // No listed inputs either: the TV's own panel is still better than
        // a dead end.
        if (rows.getChildCount() == 0 && !sourcePanelService.isEmpty())
            addInputRow(rows, popup, R.drawable.ic_input,
                getString(R.string.inputs), -1,
                this::openSourcePanel);
        Intent tv = liveTvIntent();
        // Needs both a default Live TV intent and a chosen tuner.
        if (tv != null && liveTv != null) {
            // A specific stored id opens that input's channel list; otherwise a passthrough
            // channel URI is built for the chosen tuner.
            boolean direct = !liveTvInputId.isEmpty() && !channelsUri;
            Intent directIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(direct
                    ? TvContract.buildChannelsUriForInput(liveTv)
                    : TvContract.buildChannelUriForPassthroughInput(liveTv),
                    direct ? "vnd.android.cursor.dir/channel"
                    : "vnd.android.cursor.item/channel")
                .setPackage(liveTvPkg);
            // Resolved with the package pinned, so only the TV app can match.
            ComponentName directActivity =
                directIntent.resolveActivity(getPackageManager());
            // Only when the TV app handles the input intent does it replace
            // the default Live TV intent.
            if (directActivity != null) {
                tv = channelsUri
                    ? new Intent(Intent.ACTION_VIEW)
                    .setData(TvContract.Channels.CONTENT_URI)
                    .setComponent(directActivity)
                    : directIntent;
            }
        }
        if (tv != null) {
            if (rows.getChildCount() > 0) addSeparator(rows);
            // Effectively final copy for the lambda.
            Intent live = tv;
            addInputRow(rows, popup, R.drawable.ic_livetv,
                getString(R.string.live_tv),
                -1,
                () -> startActivity(live));
        }
        // With nothing to list, the popup is never shown.
        if (rows.getChildCount() == 0) {
            Toast.makeText(this, R.string.no_inputs, Toast.LENGTH_SHORT).show();
            return;
        }
        content.measure(View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED);
        // Clamped between minWidth and 360 dp; at density 2 with a 200 px anchor that is 300 to
        // 720 px, and minWidth wins if larger.
        popup.setWidth(Math.max(minWidth,
            Math.min(content.getMeasuredWidth(), (int) (360 * density))));
        // Open direction depends on the menu bar side and on the anchor.
        int openGravity = getResources().getBoolean(R.bool.rtl_menu_bar)
            != settingsAnchor ? Gravity.END : Gravity.START;
        dropIn(popup, content, anchor, openGravity);
        // Focus goes to the first visible row; hidden rows are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View c = rows.getChildAt(i);
            if (c.getVisibility() == View.VISIBLE && c.isFocusable()) {
                c.requestFocus();
                break;
            }
        }
    }

    public final void startPendingSettingsReorder() {
        if (settingsRecreationPending || !tilesReady || !hasWindowFocus()
            || isFinishing()) return;
        Intent next = getIntent();
        if (!next.getBooleanExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", false)) return;
        // Removed from the activity's intent, so a later check does not start reordering again.
        next.removeExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS");
        toggleReorder();
    }

    public final void stopAmbientAnimation() {
        if (ambientAnimator == null) return;
        ambientAnimator.cancel();
        // Cleared so the null check above makes a second call a no-op.
        ambientAnimator = null;
    }

    public HashSet dockInSession;
    public int dockEditSlot;
    public String movingKey = null;

    public final float tileAlpha(int position) {
        // While moving, only the moving tile stays opaque; an unknown position is dimmed.
        if (movingKey != null)
            return position == RecyclerView.NO_POSITION
                || !movingKey.equals(adapter.keyAt(position)) ? 0.45f : 1f;
        // A negative dockEditSlot means no dock edit; otherwise the first COLUMNS positions other
        // than the slot are dimmed.
        if (dockEditSlot >= 0 && position >= 0 &&
            position < COLUMNS && position != dockEditSlot) return 0.45f;
        return 1f;
    }

    public final void toggleReorder() {
        if (reordering) endReorder();
        else if (beginReorder()) {
            // Clamped into the movable range; with no movable tiles this is 0.
            focusTile(Math.max(0, Math.min(lastFocused,
                adapter.movableCount() - 1)));
            Toast.makeText(this, R.string.reorder_hint,
                Toast.LENGTH_LONG).show();
        }
    }

    public final void swapIntoDock(int from, int slot) {
        // Read before the swap, since afterwards from holds the item that was at slot.
        String key = adapter.keyAt(from);
        if (slot != from) {
            keepScroll(() -> {
                adapter.swap(from, slot);
                adapter.persist();
            });
            dockInSession.add(adapter.keyAt(from));
            // A target beyond the first COLUMNS positions takes the moved key out of
            // dockInSession.
            if (slot >= COLUMNS) dockInSession.remove(key);
        }
        // Reordering ends even when the tile did not move.
        endReorder();
        // Focus is deferred to the next animation frame, after endReorder has run.
        grid.postOnAnimation(new Runnable() {
            public void run() {
                focusTile(from);
            }
        });
    }
}
