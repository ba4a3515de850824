package com.daldano.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity implements AppAdapter.TileListener {

    public static int COLUMNS = 4;
    public static int lastFocused;
    public static String lastFocusedKey;
    public static LocalDate lastPetalShower;

    public HandlerThread statsThread;
    public volatile Handler statsBg;
    public FrameLayout root;
    public RecyclerView grid;
    public AppAdapter adapter;
    public final TileRefresh tileRefresh;
    public TextView greeting;
    public PopupWindow openPopup;

    public boolean advancedEffects;
    public ValueAnimator ambientAnimator;
    public boolean animations;
    public boolean appGlow;
    public AppLibraryDialog appLibrary;
    public boolean appLibraryEnabled;
    public View btnInputs;
    public View btnLibraryTop;
    public View btnReorder;
    public TextView btnVpn;
    public TextView btnWifi;
    public ChildLock childLock;
    public View clockBlock;
    public boolean singleRow;
    public boolean rtlAppGrid;
    public boolean iconOnlyButtons;
    public boolean wifiIconOnly;
    public boolean dockRow;
    public int dockedAtStart;
    public List dockApps;
    public String dockEditAppKey;
    public HashSet dockInSession;
    public boolean fillDockLeavesSlots;
    public boolean focusOvershoot;
    public boolean coocaaSources;
    public float density;
    public int desktopRevision = -1;
    public boolean openOnStartChoice;
    public boolean compactHeaderIcons;
    public boolean bootToLiveTv;
    public String liveTvAction;
    public String liveTvPkg, liveTvInputId;
    public boolean moduleCards;
    public boolean topMenu;
    public boolean headerResumed;
    public String greetingName = "";
    public int greetingColor;
    public PondSurface pond;
    public final ArrayList pondButtons = new ArrayList<>();
    public int wifiIcon;
    public ColorStateList wifiPlainTint, wifiOfflineTint, wifiNoInternetTint, wifiOnlineTint;
    public int dockEditSlot = -1;
    public boolean reordering;
    public boolean dockEditing;
    public ArrayList orderAtStart;
    public String movingKey;
    public RecyclerView.OnScrollListener pendingFocusScroll;

    public View hero;
    public ImageView heroArt;
    public TextView heroMeta;
    public TextView heroName;
    public boolean heroShown;
    public boolean heroDotsShown = true;

    public GlassView glass;
    public int glassAccent;
    public int glassCardW;
    public boolean glassShown;

    public final ScreensaverIdle screensaverIdle = new ScreensaverIdle();
    public final MainActivity$$ExternalSyntheticLambda4 showIdleScreensaver = new MainActivity$$ExternalSyntheticLambda4(this, 5);
    public int screensaverMinutes;
    public boolean screensaverOpening;

    public String sourcePanelService, sourcePanelAction, sourcePanelExtra;
    public float glassScrollShift, glassScrollShiftX;

    public final IntentFilter packageFilter = new IntentFilter();
    public final IntentFilter timeFilter;
    public final Handler handler;
    public final MainActivity$1 networkCallback;
    public final MainActivity$2 inputCallback;
    public final MainActivity$3 vpnCallback;
    public final MainActivity$4 packageReceiver;
    public final MainActivity$4 timeReceiver;
    public final MainActivity$4 signalReceiver;
    public final TvMetrics$1 minuteTick;
    public final MainActivity$$ExternalSyntheticLambda4 clockCheck;

    public int packageSequence;
    public boolean procStatDead;
    public long cpuTotalPrev;
    public long cpuIdlePrev;
    public long idlePrev;
    public long wallPrev;
    public TextView stats;
    public LinearLayout heroDots;
    public float heroArtAlpha = 0.5f;
    public String heroArtKey;
    public final HashMap heroArtCache = new HashMap<>();

    public View ambient;
    public int ambientColor = -1;
    public boolean ambientGlow;
    public View racePanel;
    public TextView raceKicker, raceHeadline, raceSessions;
    public List raceCalendar;

    public SkyView sky;
    public RemoteWallpaper remoteWallpaper;
    public WallpaperPlayer wallpaperPlayer;
    public SpringAnimation springX;
    public SpringAnimation springY;

    public String inputAction;
    public List inputSources;
    public String inputUriScheme;
    public boolean inputsConnectedOnly;
    public boolean launcherSettingsButton;
    public boolean libraryTopConfigured;
    public boolean settingsKeyPanel;
    public boolean settingsRecreationPending;
    public long settingsRevision;
    public boolean tileMenuEnabled;
    public boolean tilesReady;
    public boolean promptsPaused;
    public Set hiddenApps = Collections.emptySet();

    /** Shows the pond actions menu under the settings button. */
    public final void showPondMenu() {
        if (pond == null || !headerResumed) return;
        View content = getLayoutInflater().inflate(R.layout.popup_inputs, root, false);
        LinearLayout rows = content.findViewById(R.id.rows);
        final View anchor = findViewById(R.id.btnSettings);
        final PopupWindow p = glassPopup(content, (int) (220 * density));
        p.setOnDismissListener(() -> {
            // Another popup may have replaced this one by now, so the field is cleared only if it
            // still holds this popup.
            if (openPopup == p) openPopup = null;
            // Focus goes back to the settings button when the menu closes.
            anchor.requestFocus();
        });
        addSettingsMenuRow(rows, p, R.string.pond_feed, pond::feed);
        addSettingsMenuRow(rows, p, R.string.pond_ripple, () -> pond.ripple(0.5f, 0.5f));
        addSettingsMenuRow(rows, p, R.string.pond_fish, pond::toggleFish);
        int gravity = getResources().getBoolean(R.bool.rtl_menu_bar)
                ? Gravity.START : Gravity.END;
        dropIn(p, content, anchor, gravity);
        // The first row takes focus so the D-pad starts inside the menu.
        rows.getChildAt(0).requestFocus();
    }

    public Map homeAppKeys = Collections.emptyMap();
    public final ArrayList topAppButtons = new ArrayList<>();

    public boolean vpnPill;
    public int vpnPillState = 0;
    public String vpnApp;

    public final Rect tileRect = new Rect();
    public final Rect revealRect = new Rect();
    public int[] settingsKeycodes = new int[0];
    public Festival festival = Festival.NONE;
    public boolean festive;
    public BellDrawable bell;
    public MarigoldDrawable marigold;
    public DiyaDrawable diya;
    public InputSignalDrawable inputSignal;

    public boolean showStats;
    public boolean showInputsPill = true;
    public boolean showInputsMenuRow;

    public TextView shamsiDate, lunarDate;
    public boolean shamsi, lunar;
    public int lunarOffset;

    public MainActivity() {
        TileRefresh refresh = new TileRefresh();
        // Starting out stale makes the first refresh rebuild the tiles.
        refresh.stale = true;
        tileRefresh = refresh;
        handler = new Handler(Looper.getMainLooper());
        networkCallback = new MainActivity$1(this);
        inputCallback = new MainActivity$2(this);
        vpnCallback = new MainActivity$3(this);
        packageReceiver = new MainActivity$4(this, 0);
        timeFilter = new IntentFilter("android.intent.action.TIME_SET");
        timeReceiver = new MainActivity$4(this, 2);
        minuteTick = new TvMetrics$1(this, 7);
        cpuTotalPrev = -1L;
        cpuIdlePrev = -1L;
        idlePrev = -1L;
        wallPrev = -1L;
        clockCheck = new MainActivity$$ExternalSyntheticLambda4(this, 6);
        signalReceiver = new MainActivity$4(this, 1);
        showInputsMenuRow = true;
    }

    /** Returns the first line of the given file, or null if it cannot be read. */
    public static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public final View addInputRow(LinearLayout parent, PopupWindow dismissOnClick, @DrawableRes int iconRes, String label, int status, Runnable action) {
        View row = getLayoutInflater().inflate(R.layout.item_input, parent, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.title)).setText(label);
        TextView statusView = row.findViewById(R.id.status);
        View dot = row.findViewById(R.id.dot);
        // Status 0 shows "connected" with the dot and status 2 shows "not connected" without it.
        // Any other value hides both the text and the dot.
        if (status == 0) {
            statusView.setText(R.string.connected);
            dot.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            statusView.setText(R.string.not_connected);
            dot.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.GONE);
            dot.setVisibility(View.GONE);
        }

        // The popup is dismissed before the action runs.
        row.setOnClickListener(v -> { dismissOnClick.dismiss(); action.run(); });
        parent.addView(row);
        return row;
    }

    public final void addPondButton(int labelRes, @DrawableRes int iconRes, Runnable action) {
        final ViewGroup parent = findViewById(R.id.topButtons);
        // The row is inflated against the bar only for its layout params. It is not attached here
        // and is only kept in pondButtons.
        View row = getLayoutInflater().inflate(R.layout.top_pond_button, parent, false);
        row.setId(View.generateViewId());
        row.setContentDescription(getText(labelRes));
        ((ImageView) row.findViewById(R.id.pondButtonIcon)).setImageResource(iconRes);
        TextView label = row.findViewById(R.id.pondButtonLabel);
        label.setText(labelRes);
        // The label's selected state follows the row's focus.
        row.setOnFocusChangeListener((v, has) -> label.setSelected(has));
        row.setOnClickListener(v -> action.run());
        pondButtons.add(row);
    }

    public final View addSeparator(LinearLayout parent) {
        View sep = new View(this);
        sep.setBackgroundColor(0x1FFFFFFF);
        // The line is 1dp high, truncated to whole pixels. Its colour is white at alpha 0x1F,
        // about 12%.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) density);
        lp.setMargins((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        parent.addView(sep, lp);
        return sep;
    }

    public final void addSettingsMenuRow(LinearLayout parent, PopupWindow popup, int labelRes, Runnable action) {
        View row = getLayoutInflater().inflate(R.layout.item_input, parent, false);
        row.findViewById(R.id.icon).setVisibility(View.GONE);
        row.findViewById(R.id.dot).setVisibility(View.GONE);
        row.findViewById(R.id.status).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.title)).setText(labelRes);
        row.setOnClickListener(v -> { popup.dismiss(); action.run(); });
        final boolean[] fired = {false};
        // Center and A act on key-down. The key-up is swallowed too, because a plain View turns
        // that key-up into a click, which would dismiss the popup and run the action a second
        // time.
        row.setOnKeyListener((v, code, event) -> {
            // Once the action has run, every further center or A event on this row is consumed
            // until the matching key-up clears the flag.
            if (fired[0] && (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    || code == android.view.KeyEvent.KEYCODE_BUTTON_A)) return true;
            if (code != android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    && code != android.view.KeyEvent.KEYCODE_BUTTON_A) return false;
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // Held-key repeats are consumed without acting, so holding the key runs the action
                // only once.
                if (event.getRepeatCount() == 0) {
                    fired[0] = true;
                    popup.dismiss();
                    action.run();
                }
                return true;
            }
            // The key-up that follows a handled press resets the flag so the row can fire again.
            if (fired[0]) { fired[0] = false; return true; }
            return false;
        });
        parent.addView(row);
    }

    public final void addTopBarApps(List<String> packages, Map<String, String> leanback) {
        final ViewGroup bar = findViewById(R.id.topButtons);
        PackageManager pm = getPackageManager();
        // The icon is 22dp square, for example 44px at density 2.
        int size = Math.round(22 * density);
        for (String pkg : packages) {
            // The leanback launch intent wins over the normal one. A package with neither is
            // skipped.
            Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
            if (launch == null) continue;
            String cls = leanback.get(pkg);
            if (cls != null) {
                // The mapped string is used as an intent action limited to the package. It
                // replaces the launch intent only when it resolves to an activity.
                Intent i = new Intent(cls).setPackage(pkg);
                launch = pm.resolveActivity(i, 0) != null ? i : launch;
            }
            Drawable icon;
            CharSequence label;
            try {
                PackageItemInfo info = pm.getApplicationInfo(pkg, 0);
                icon = info.loadIcon(pm);
                label = info.loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.top_app_button, bar, false);
            button.setId(View.generateViewId());
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawablesRelative(icon, null, null, null);
            // Clearing the tint keeps the app icon in its own colours.
            button.setCompoundDrawableTintList(null);
            button.setContentDescription(label);
            final Intent target = launch;
            button.setOnClickListener(v -> startActivity(target));
            // The index is looked up again for every package, so each new button goes just before
            // the anchor and the buttons keep the list order. If the anchor is not in the bar, the
            // index is -1 and addView appends at the end.
            int at = bar.indexOfChild(getResources().getBoolean(R.bool.rtl_menu_bar) ? btnVpn : btnWifi);
            bar.addView(button, at);
            topAppButtons.add(button);
        }
    }

    public final void alignCompactHeaderIcons() {
        View bar = findViewById(R.id.topButtons);
        // Before layout the bar has no height and the margin would be meaningless, so the call
        // does nothing.
        if (bar.getHeight() == 0) return;
        Rect b = new Rect();
        greeting.getPaint().getTextBounds("DaldaNo", 0, 5, b);
        float capHeight = greeting.getBaseline() + b.bottom;
        // At density 2 this is round(36.4) = 36, times 0.375 = 13.5px.
        float nudge = Math.round(18.2f * density) * .375f;
        int target = Math.round(greeting.getHeight() - capHeight - bar.getHeight() / 2f + nudge);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        // Setting the params requests a new layout, so they are written only when the margin
        // actually changes.
        if (lp.bottomMargin != target) {
            lp.bottomMargin = target;
            bar.setLayoutParams(lp);
        }
    }

    /**
     * The festive skin: a bell on the settings key, a marigold on Inputs and a diya on Wi-Fi.
     * The bell and marigold also react to focus changes on their buttons.
     */
    public final void applyFestiveSkin(TextView btnSettings, TextView btnInputs) {
        bell = new BellDrawable(density);
        marigold = new MarigoldDrawable(density);
        diya = new DiyaDrawable(density);
        bell.reduced = reducedMotion;
        // In reduced motion the bell's running animation is cancelled, while the marigold's is
        // ended and so jumps to its final state.
        if (reducedMotion && bell.animator.isRunning()) bell.animator.cancel();
        marigold.reduced = reducedMotion;
        if (reducedMotion && marigold.animator.isRunning()) marigold.animator.end();
        // The diya is touched only when its mode actually changes. Entering reduced motion snaps
        // it before the kick.
        if (diya.reduced != reducedMotion) {
            diya.reduced = reducedMotion;
            if (reducedMotion) diya.snap();
            diya.kick();
        }

        btnSettings.setCompoundDrawableTintList(null);
        btnSettings.setCompoundDrawablesRelativeWithIntrinsicBounds(bell, null, null, null);
        btnWifi.setCompoundDrawableTintList(null);
        btnWifi.setCompoundDrawablesRelativeWithIntrinsicBounds(diya, null, null, null);
        btnInputs.setCompoundDrawableTintList(null);
        btnInputs.setCompoundDrawablesRelativeWithIntrinsicBounds(marigold, null, null, null);

        android.view.View.OnFocusChangeListener onBell = bell.attach(btnSettings);
        android.view.View.OnFocusChangeListener onMarigold = marigold.attach(btnInputs);
        // The button's existing focus listener is kept and runs before the drawable's, so earlier
        // focus behaviour still happens.
        final android.view.View.OnFocusChangeListener settingsFocus = btnSettings.getOnFocusChangeListener();
        btnSettings.setOnFocusChangeListener((v, has) -> {
            if (settingsFocus != null) settingsFocus.onFocusChange(v, has);
            onBell.onFocusChange(v, has);
        });
        final android.view.View.OnFocusChangeListener inputsFocus = btnInputs.getOnFocusChangeListener();
        btnInputs.setOnFocusChangeListener((v, has) -> {
            if (inputsFocus != null) inputsFocus.onFocusChange(v, has);
            onMarigold.onFocusChange(v, has);
        });
    }

    public boolean libraryFromTopBar;
    public boolean libraryFromVpnPill;
    public boolean libraryFocusPending;
    public boolean cinematic;
    public boolean cinematicWhiteFocus;
    public boolean pillsShown;
    public String glowStyle;
    public boolean reducedMotion;

    public Dialog cardPrompt;
    public List cards = Collections.emptyList();
    public boolean stopped;
    public boolean started;

    @Override
    public final void attachBaseContext(Context base) {
        // The base context is wrapped before super, so resources resolve with the launcher locale.
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    /** Starts reordering the tiles; returns false when there is nothing to move. */
    public final boolean beginReorder() {
        // A single tile cannot change order, so reordering does not start.
        if (adapter.movableCount() < 2) return false;
        dockInSession = new HashSet<>();
        // With empty slots the dock counts only the tiles actually docked; otherwise it counts the
        // full dock size.
        dockedAtStart = adapter.emptySlots > 0 ? adapter.docked : adapter.dockSize;
        // Capped at movableCount so keyAt is never asked for a position past the movable tiles.
        for (int i = 0; i < Math.min(dockedAtStart, adapter.movableCount()); i++) {
            dockInSession.add(adapter.keyAt(i));
        }
        // The adapter is put in reorder mode before the reload, so the reload already builds the
        // reorder layout.
        adapter.reordering = true;
        if (adapter.emptySlots > 0) reloadTiles();
        reordering = true;
        // Lunar.editing is written under the Lunar class lock.
        synchronized (Lunar.class) {
            Lunar.editing = true;
        }
        // The snapshot is taken after any reload, so it reflects the order the user starts editing
        // from.
        orderAtStart = adapter.movableKeys();
        glass.setAccent(0xFF6EC1FF);
        btnReorder.setActivated(true);
        return true;
    }

    public final void cancelPendingFocusScroll() {
        if (pendingFocusScroll != null) {
            grid.removeOnScrollListener(pendingFocusScroll);
            pendingFocusScroll = null;
            // Stopping the scroll keeps the grid from carrying on toward a focus target that is no
            // longer wanted.
            grid.stopScroll();
        }
    }
}
