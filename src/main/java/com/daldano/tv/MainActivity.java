package com.daldano.tv;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.DrawableRes;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.DrawableRes;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.daldano.tv.pond.PondSurface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing AppAdapter.TileListener is how the grid reports back: the adapter calls
 * onTileFocused and onTileLongPress, which place the glass and hero and open the tile menus.
 */
public class MainActivity extends Activity implements AppAdapter.TileListener {

    /**
     * Grid span count and dock width. It is static and every onCreate overwrites it from
     * cfg.columns before the layout manager and adapter are built; the reorder, dock edit and hero
     * dot code all use it as the number of dock slots.
     */
    public static int COLUMNS = 4;
    /**
     * Static, so the remembered tile survives recreate(). lastFocusedKey is the more reliable of
     * the two: reloadApps and reloadTiles look the key up with positionOf first and fall back to
     * this position only when the key is gone.
     */
    public static int lastFocused;
    public static String lastFocusedKey;
    /**
     * Day of the last petal effect that onResume scheduled; being static, a recreate on the same
     * day does not schedule it again.
     */
    public static LocalDate lastPetalShower;

    /**
     * Created in onResume when stats are shown and quit in onPause, so at most one sampling thread
     * exists at a time.
     */
    public HandlerThread statsThread;
    /**
     * Handler on statsThread; onPause clears its queue and sets it to null, and volatile makes
     * that write visible to other threads.
     */
    public volatile Handler statsBg;
    public FrameLayout root;
    public RecyclerView grid;
    public AppAdapter adapter;
    /**
     * Flags shared with the lifecycle: stale forces a full tile rebuild on the next onResume,
     * refocus asks only for focus to be restored, and started mirrors onStart/onStop.
     */
    public final TileRefresh tileRefresh;
    public TextView greeting;
    /**
     * The one popup currently showing. glassPopup sets it and clears it on dismiss only if it is
     * still the same popup; dispatchKeyEvent and openScreensaver check it so the menu key and the
     * screensaver stay out of an open popup.
     */
    public PopupWindow openPopup;

    public boolean advancedEffects;
    public ValueAnimator ambientAnimator;
    public boolean animations;
    public boolean appGlow;
    /**
     * Non-null only while the app library dialog is open; the focus helpers posted by focusTile
     * and focusLibrary back off while it is set, so they don't pull focus out of the dialog.
     */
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
    /**
     * Dock app list from Config; joined with commas it is the "dock" line of order.txt, and a
     * saved order only applies while that line still matches it.
     */
    public List dockApps;
    /**
     * Set when the dock edit starts from an app (pick the app, then the slot); null when it starts
     * from a slot.
     */
    public String dockEditAppKey;
    /**
     * Keys that count as docked during one reorder session; filled by beginReorder, updated by
     * moves and dock swaps, and set back to null by endReorder.
     */
    public HashSet dockInSession;
    /**
     * The inverse of cfg.fillDock: when true, unfilled dock slots stay as placeholders and
     * endReorder counts and saves how many tiles are docked.
     */
    public boolean fillDockLeavesSlots;
    public boolean focusOvershoot;
    public boolean coocaaSources;
    public float density;
    /**
     * -1 means no revision has been read yet, so the first onResume only records it; later resumes
     * recreate the activity when the revision differs.
     */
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
    public final ArrayList<View> pondButtons = new ArrayList<>();
    public int wifiIcon;
    public ColorStateList wifiPlainTint, wifiOfflineTint, wifiNoInternetTint, wifiOnlineTint;
    /**
     * Dock slot chosen in slot-first dock editing; -1 while none is chosen, which tileAlpha treats
     * as "no slot to keep bright".
     */
    public int dockEditSlot = -1;
    public boolean reordering;
    public boolean dockEditing;
    /**
     * Movable keys as they stood when reordering began; endReorder compares the final order with
     * it and skips the save when nothing moved.
     */
    public ArrayList orderAtStart;
    /**
     * Key of the tile carried in a reorder; null when nothing is picked up. Arrow keys move this
     * key, and tileAlpha dims every other tile while it is set.
     */
    public String movingKey;
    /**
     * Scroll listener waiting for an off-screen tile to be laid out so it can take focus; at most
     * one exists, and cancelPendingFocusScroll removes it.
     */
    public RecyclerView.OnScrollListener pendingFocusScroll;

    public View hero;
    public ImageView heroArt;
    public TextView heroMeta;
    public TextView heroName;
    public boolean heroShown;
    /**
     * Preference for the hero position dots; fillHero returns before building them when it is off.
     */
    public boolean heroDotsShown = true;

    public GlassView glass;
    public int glassAccent;
    /**
     * Width of the tile the glass was last sized for; onTileFocused compares it to decide whether
     * the glass size and corner radius need resetting.
     */
    public int glassCardW;
    public boolean glassShown;

    /**
     * Idle state of the screensaver countdown: active and deadline are set by
     * restartIdleScreensaver.
     */
    public final ScreensaverIdle screensaverIdle = new ScreensaverIdle();
    public final Runnable showIdleScreensaver = new MainActivityRunner(this, 5);
    public int screensaverMinutes;
    /**
     * True from the moment openScreensaver requests the window copy until the copy returns, so a
     * second trigger in between does nothing; onResume resets it.
     */
    public boolean screensaverOpening;

    public String sourcePanelService, sourcePanelAction, sourcePanelExtra;
    /**
     * Pending scroll offsets of the grid; onTileFocused subtracts them from the spring targets so
     * the glass aims where the tile lands after the scroll.
     */
    public float glassScrollShift, glassScrollShiftX;

    public final IntentFilter packageFilter = new IntentFilter();
    public final IntentFilter timeFilter;
    public final Handler handler;
    public final ConnectivityManager.NetworkCallback networkCallback;
    public final TvInputManager.TvInputCallback inputCallback;
    public final ConnectivityManager.NetworkCallback vpnCallback;
    public final BroadcastReceiver packageReceiver;
    public final BroadcastReceiver timeReceiver;
    public final BroadcastReceiver signalReceiver;
    public final Runnable minuteTick;
    public final Runnable clockCheck;

    /**
     * Sequence number from PackageManager.getChangedPackages after the last tile rebuild; onResume
     * asks for changes since it to decide whether to rebuild.
     */
    public int packageSequence;
    /**
     * Set once /proc/stat cannot be parsed; from then on cpuPercent reads only the cpuidle
     * counters until onResume resets it.
     */
    public boolean procStatDead;
    /**
     * The -1 values from the constructor mean "no earlier reading", which makes the next
     * cpuPercent call store a baseline and return -1.
     */
    public long cpuTotalPrev;
    public long cpuIdlePrev;
    public long idlePrev;
    public long wallPrev;
    public TextView stats;
    public LinearLayout heroDots;
    /**
     * Resting opacity of the hero poster, 0 to 1; onCreate derives it from the configured
     * percentage and sets 0 with a pond.
     */
    public float heroArtAlpha = 0.5f;
    public String heroArtKey;
    /**
     * Blurred posters by tile key so refocusing a tile skips the blur; reloadTiles and
     * onTrimMemory clear it.
     */
    public final HashMap<String, Bitmap> heroArtCache = new HashMap<>();

    public View ambient;
    /**
     * Compared together with whether the ambient view has a background yet, so the first
     * setAmbient call builds the gradient even when its colour equals this starting value.
     */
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
    /**
     * Replaced in onCreate by a copy of cfg.hiddenApps.
     */
    public Set hiddenApps = Collections.emptySet();

    /** Shows the pond actions menu under the settings button. */
    public final void showPondMenu() {
        // Nothing to show without a pond, or while the activity is paused (headerResumed false).
        if (pond == null || !headerResumed) return;
        View content = getLayoutInflater().inflate(R.layout.popup_inputs, root, false);
        LinearLayout rows = content.findViewById(R.id.rows);
        final View anchor = findViewById(R.id.btnSettings);
        final PopupWindow p = glassPopup(content, (int) (220 * density));
        // Clears openPopup only if this popup still holds it, then returns focus to the settings
        // button it dropped from.
        p.setOnDismissListener(() -> {
            if (openPopup == p) openPopup = null;
            anchor.requestFocus();
        });
        addSettingsMenuRow(rows, p, R.string.pond_feed, pond::feed);
        addSettingsMenuRow(rows, p, R.string.pond_ripple, () -> pond.ripple(0.5f, 0.5f));
        addSettingsMenuRow(rows, p, R.string.pond_fish, pond::toggleFish);
        // With a mirrored menu bar the popup is aligned to the anchor's start edge, otherwise to
        // its end edge.
        int gravity = getResources().getBoolean(R.bool.rtl_menu_bar)
                ? Gravity.START : Gravity.END;
        dropIn(p, content, anchor, gravity);
        // Focus goes to the first row so the remote can act on the menu at once.
        rows.getChildAt(0).requestFocus();
    }

    /** Settings-menu row of pond mode: the pond menu opens once the settings menu has closed. */
    public final void showPondSettings() {
        // Posting defers the task until the current click handling has returned.
        root.post(new MainActivityTask(this, 1));
    }

    /**
     * Static entry point for code that holds only the activity reference; it just delegates.
     */
    public static void openPondMenu(MainActivity activity) {
        activity.showPondMenu();
    }

    /**
     * Target of the pond Feed button that onCreate adds to the header.
     */
    public final void feedPond() { new MainActivityRunner(this, 1).run(); }

    /** Casts when no cast is under way, otherwise calls the current one off. */
    public final void confirmFishing() { if (pond != null) pond.toggleFish(); }

    /**
     * Target of the pond achievements button that onCreate adds to the header.
     */
    public final void showPondAchievements() { new MainActivityRunner(this, 9).run(); }

    public Map homeAppKeys = Collections.emptyMap();
    public final ArrayList<View> topAppButtons = new ArrayList<>();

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

    /**
     * Fields that need this are created here: the receivers and callbacks all take the activity,
     * and the handler runs on the main looper so their work lands on the UI thread.
     */
    public MainActivity() {
        TileRefresh refresh = new TileRefresh();
        // Starting stale makes the first onResume run a full tile rebuild.
        refresh.stale = true;
        tileRefresh = refresh;
        handler = new Handler(Looper.getMainLooper());
        networkCallback = new DefaultNetworkCallback(this);
        inputCallback = new InputChangeCallback(this);
        vpnCallback = new VpnNetworkCallback(this);
        packageReceiver = new HomeReceiver(this, 0);
        // Starts with TIME_SET only; onCreate adds TIMEZONE_CHANGED, and onStart registers
        // timeReceiver with it.
        timeFilter = new IntentFilter("android.intent.action.TIME_SET");
        timeReceiver = new HomeReceiver(this, 2);
        minuteTick = new RepeatingRefresh(this, 7);
        cpuTotalPrev = -1L;
        cpuIdlePrev = -1L;
        idlePrev = -1L;
        wallPrev = -1L;
        clockCheck = new MainActivityRunner(this, 6);
        signalReceiver = new HomeReceiver(this, 1);
        showInputsMenuRow = true;
    }

    /** Returns the first line of the given file, or null if it cannot be read. */
    public static String readFirstLine(String path) {
        // try-with-resources closes the reader on every path; only the first line is read, which
        // is all cpuPercent needs from each file.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            // A missing or unreadable file (FileNotFoundException is an IOException) becomes null,
            // which cpuPercent treats as "no such counter".
            return null;
        }
    }

    /**
     * Inflates one inputs-popup row; status uses the TvInputManager state values, and any other
     * value hides the status text.
     */
    public final View addInputRow(LinearLayout parent, PopupWindow dismissOnClick, @DrawableRes int iconRes, String label, int status, Runnable action) {
        View row = getLayoutInflater().inflate(R.layout.item_input, parent, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.title)).setText(label);
        TextView statusView = row.findViewById(R.id.status);
        View dot = row.findViewById(R.id.dot);
        // 0 is INPUT_STATE_CONNECTED and 2 INPUT_STATE_DISCONNECTED; 1 (connected standby) and the
        // -1 callers pass for "unknown" both land in the else branch and show no status.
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

        // The popup is dismissed before the action runs, so an action that opens another popup or
        // activity starts with this one gone.
        row.setOnClickListener(v -> { dismissOnClick.dismiss(); action.run(); });
        parent.addView(row);
        // Returned so showInputs can hide it behind the "more inputs" row.
        return row;
    }

    /**
     * The button is only created and kept in pondButtons; positionPondButtons inserts it into the
     * header row.
     */
    public final void addPondButton(int labelRes, @DrawableRes int iconRes, Runnable action) {
        final ViewGroup parent = findViewById(R.id.topButtons);
        View row = getLayoutInflater().inflate(R.layout.top_pond_button, parent, false);
        // A generated id lets focus search and indexOfChild tell several inflated copies of the
        // same layout apart.
        row.setId(View.generateViewId());
        row.setContentDescription(getText(labelRes));
        ((ImageView) row.findViewById(R.id.pondButtonIcon)).setImageResource(iconRes);
        TextView label = row.findViewById(R.id.pondButtonLabel);
        label.setText(labelRes);
        // The label's selected state follows the button's focus.
        row.setOnFocusChangeListener((v, has) -> label.setSelected(has));
        row.setOnClickListener(v -> action.run());
        // Order here is the order positionPondButtons places them in.
        pondButtons.add(row);
    }

    /**
     * A 1 dp line: the height is density pixels, 2 px at density 2.
     */
    public final View addSeparator(LinearLayout parent) {
        View sep = new View(this);
        sep.setBackgroundColor(0x1FFFFFFF);
        // Margins are 12 dp on the sides and 6 dp above and below; returned so showInputs can hide
        // it with connected-only listing.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) density);
        lp.setMargins((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        parent.addView(sep, lp);
        return sep;
    }

    /**
     * A text-only row of the glass menus; icon, dot and status views are hidden.
     */
    public final void addSettingsMenuRow(LinearLayout parent, PopupWindow popup, int labelRes, Runnable action) {
        View row = getLayoutInflater().inflate(R.layout.item_input, parent, false);
        row.findViewById(R.id.icon).setVisibility(View.GONE);
        row.findViewById(R.id.dot).setVisibility(View.GONE);
        row.findViewById(R.id.status).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.title)).setText(labelRes);
        row.setOnClickListener(v -> { popup.dismiss(); action.run(); });
        // One-element array so the lambda can change the flag.
        final boolean[] fired = {false};
        // Center and gamepad A run the action on the first down press and then consume every
        // further press event on this row, including the matching up, so none of them reaches the
        // view that takes focus after the popup closes; other keys return false and keep normal
        // navigation.
        row.setOnKeyListener((v, code, event) -> {
            if (fired[0] && (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    || code == android.view.KeyEvent.KEYCODE_BUTTON_A)) return true;
            if (code != android.view.KeyEvent.KEYCODE_DPAD_CENTER
                    && code != android.view.KeyEvent.KEYCODE_BUTTON_A) return false;
            // A down with a repeat count above 0 is a held key: it is consumed without running the
            // action again.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    fired[0] = true;
                    popup.dismiss();
                    action.run();
                }
                return true;
            }
            if (fired[0]) { fired[0] = false; return true; }
            return false;
        });
        parent.addView(row);
    }

    /**
     * Adds a button per pinned package to the header; packages that can't be launched or looked up
     * are skipped.
     */
    public final void addTopBarApps(List<String> packages, Map<String, String> leanback) {
        final ViewGroup bar = findViewById(R.id.topButtons);
        PackageManager pm = getPackageManager();
        int size = Math.round(22 * density);
        for (String pkg : packages) {
            // The TV launch entry wins; the plain launcher entry is the fallback.
            Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
            if (launch == null) continue;
            // A value in the leanback map is used as an intent action inside that package, and it
            // replaces the launch intent only when it resolves to an activity.
            String cls = leanback.get(pkg);
            if (cls != null) {
                Intent i = new Intent(cls).setPackage(pkg);
                launch = pm.resolveActivity(i, 0) != null ? i : launch;
            }
            Drawable icon;
            CharSequence label;
            try {
                // Raced against uninstall: a package that vanished between the launch lookup and
                // here is skipped.
                PackageItemInfo info = pm.getApplicationInfo(pkg, 0);
                icon = info.loadIcon(pm);
                label = info.loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.top_app_button, bar, false);
            button.setId(View.generateViewId());
            // Icons are drawn at 22 dp square, 44 px at density 2.
            icon.setBounds(0, 0, size, size);
            button.setCompoundDrawablesRelative(icon, null, null, null);
            // Tint cleared so app icons keep their own colours.
            button.setCompoundDrawableTintList(null);
            button.setContentDescription(label);
            // Opened through open(), so the child lock and a missing activity are handled.
            button.setOnClickListener(new OpenClickListener(this, launch, 2));
            // New buttons go just before the VPN pill on a mirrored bar and before the Wi-Fi pill
            // otherwise; as each is inserted at that index, the pinned buttons keep the order of
            // packages.
            int at = bar.indexOfChild(getResources().getBoolean(R.bool.rtl_menu_bar) ? btnVpn : btnWifi);
            bar.addView(button, at);
            topAppButtons.add(button);
        }
    }

    /**
     * Sets the header row's bottom margin so its buttons sit centred on the greeting's lettering
     * in the compact header.
     */
    public final void alignCompactHeaderIcons() {
        View bar = findViewById(R.id.topButtons);
        // Before the first layout the height is 0 and the numbers would be meaningless.
        if (bar.getHeight() == 0) return;
        Rect b = new Rect();
        // b.bottom is how far the first five characters reach below the baseline, so capHeight is
        // the lowest point of the ink, measured from the top of the view.
        greeting.getPaint().getTextBounds("DaldaNo", 0, 5, b);
        float capHeight = greeting.getBaseline() + b.bottom;
        float nudge = Math.round(18.2f * density) * .375f;
        // Worked example at density 2: nudge = round(36.4) × 0.375 = 13.5; with greeting height
        // 80, baseline 60, b.bottom 0 and bar height 40, target = round(80 − 60 − 20 + 13.5) = 14
        // px.
        int target = Math.round(greeting.getHeight() - capHeight - bar.getHeight() / 2f + nudge);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        // Called from layout listeners, so the layout params are set only when the margin actually
        // changes; setting them every time would request a new layout each pass.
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
        // New drawables on each call; their reduced-motion state is set right after construction.
        bell = new BellDrawable(density);
        marigold = new MarigoldDrawable(density);
        diya = new DiyaDrawable(density);
        // Reduced motion stops the bell's running animation outright.
        bell.reduced = reducedMotion;
        if (reducedMotion && bell.animator.isRunning()) bell.animator.cancel();
        marigold.reduced = reducedMotion;
        // end() rather than cancel() leaves the marigold on its final frame.
        if (reducedMotion && marigold.animator.isRunning()) marigold.animator.end();
        // The diya is snapped and kicked only when its reduced state changes.
        if (diya.reduced != reducedMotion) {
            diya.reduced = reducedMotion;
            if (reducedMotion) diya.snap();
            diya.kick();
        }

        // Tints are cleared so the festive drawables draw in their own colours.
        btnSettings.setCompoundDrawableTintList(null);
        btnSettings.setCompoundDrawablesRelativeWithIntrinsicBounds(bell, null, null, null);
        btnWifi.setCompoundDrawableTintList(null);
        btnWifi.setCompoundDrawablesRelativeWithIntrinsicBounds(diya, null, null, null);
        btnInputs.setCompoundDrawableTintList(null);
        btnInputs.setCompoundDrawablesRelativeWithIntrinsicBounds(marigold, null, null, null);

        android.view.View.OnFocusChangeListener onBell = bell.attach(btnSettings);
        android.view.View.OnFocusChangeListener onMarigold = marigold.attach(btnInputs);
        // Any focus listener already on the button (onCreate sets one with advanced effects before
        // calling this) keeps running before the bell's.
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
    public List<Cards.Card> cards = Collections.emptyList();
    public boolean stopped;
    public boolean started;

    @Override
    public final void attachBaseContext(Context base) {
        // The wrapped context is passed to super, so resources and strings of this activity go
        // through LauncherLocale.
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    /** Starts reordering the tiles; returns false when there is nothing to move. */
    public final boolean beginReorder() {
        // Fewer than two movable tiles leaves nothing to reorder.
        if (adapter.movableCount() < 2) return false;
        dockInSession = new HashSet<>();
        // With placeholders showing, the dock holds adapter.docked real tiles; otherwise the full
        // dock size counts as docked.
        dockedAtStart = adapter.emptySlots > 0 ? adapter.docked : adapter.dockSize;
        // Capped at movableCount: with a dock of 4 but only 3 movable tiles, just those 3 keys go
        // into dockInSession.
        for (int i = 0; i < Math.min(dockedAtStart, adapter.movableCount()); i++) {
            dockInSession.add(adapter.keyAt(i));
        }
        // Setting adapter.reordering first makes the reload below build the grid without empty
        // dock slots.
        adapter.reordering = true;
        // this.reordering is still false here; were it already true, reloadTiles would call
        // endReorder and end the session it is starting.
        if (adapter.emptySlots > 0) reloadTiles();
        reordering = true;
        // Lunar.editing is shared state, written under the same class lock the order save uses.
        synchronized (Lunar.class) {
            Lunar.editing = true;
        }
        // Taken after the reload so the baseline matches the grid the user starts moving in.
        orderAtStart = adapter.movableKeys();
        // A fixed reorder accent; endReorder puts the festive or plain accent back.
        glass.setAccent(0xFF6EC1FF);
        btnReorder.setActivated(true);
        return true;
    }

    /**
     * Drops a pending scroll-to-focus so a later scroll can't move focus to a tile the user left
     * behind.
     */
    public final void cancelPendingFocusScroll() {
        if (pendingFocusScroll != null) {
            grid.removeOnScrollListener(pendingFocusScroll);
            pendingFocusScroll = null;
            // Also halts the smooth scroll that was started for that focus.
            grid.stopScroll();
        }
    }


    /**
     * The Wi-Fi pill shows the network state (offline, no internet, online) in its text or, icon
     * only, its description, and in its icon tint or, in the compact header, its drawn icon. The
     * VPN pill, when configured, shows whether a VPN is up.
     */
    public final void updateWifiLabel() {
        // Header not built yet: nothing to update.
        if (btnWifi == null) return;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = null;
        boolean vpnUp = false;
        if (cm != null) {
            android.net.Network active = cm.getActiveNetwork();
            caps = active == null ? null : cm.getNetworkCapabilities(active);
            // VPN state comes from any network with the VPN transport, not only the active one.
            for (android.net.Network network : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(network);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpnUp = true;
            }
        }
        // No active network, or no capabilities for it, counts as offline.
        boolean online = caps != null;
        // VALIDATED is what separates "online" from "connected but no internet".
        boolean validated = online && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean ethernet = online && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        // The text says only connected or not connected; the finer state is carried by the icon or
        // its tint.
        String status = getString(online ? R.string.connected : R.string.not_connected);
        if (wifiIconOnly) btnWifi.setContentDescription(status);
        else btnWifi.setText(status);
        // The festive diya replaces the icon, untinted.
        if (diya == null && compactHeaderIcons) {
            int level = 0;
            // The Wi-Fi level is looked up only for a non-Ethernet online connection; Ethernet and
            // offline draw level 0.
            WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
            // calculateSignalLevel with 5 levels yields 0 to 4.
            if (online && !ethernet && wifi != null && wifi.getConnectionInfo() != null) {
                level = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
            }
            // wifiIcon keeps the drawn state, so the icon is rebuilt only when it changes.
            int icon = 1 | (ethernet ? 2 : 0) | (online ? 4 : 0) | (validated ? 8 : 0) | level << 4;
            // Bit 1 is always set, so the packed value is never the initial 0 and the first call
            // always draws. Examples: Ethernet online validated = 1|2|4|8 = 15; Wi-Fi online
            // validated at level 3 = 1|4|8|48 = 61. The largest value, 79, stays far below
            // resource ids, so it can't match the ic_wifi id stored by the other branch.
            if (icon != wifiIcon) {
                wifiIcon = icon;
                btnWifi.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        new NetworkStatusDrawable(density, ethernet, online, validated, level), null, null, null);
            }
        } else if (diya == null) {
            // Only the plain icon is needed here; it is set once and then left alone.
            if (wifiIcon != R.drawable.ic_wifi) {
                wifiIcon = R.drawable.ic_wifi;
                btnWifi.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_wifi, 0, 0, 0);
            }
            // Without status warnings only online gets its own tint.
            ColorStateList tint = !online ? wifiOfflineTint : !validated ? wifiNoInternetTint : wifiOnlineTint;
            // Tints are applied only when status colours are configured (wifiOnlineTint set). With
            // warnings off the offline and no-internet tints are null, so an offline network falls
            // back to wifiPlainTint.
            if (wifiOnlineTint != null) btnWifi.setCompoundDrawableTintList(tint != null ? tint : wifiPlainTint);
        }
        if (btnVpn != null) {
            // 0 hidden, 1 no VPN, 2 VPN up; the pill is lit while a VPN is up.
            vpnPillState = !vpnPill ? 0 : vpnUp ? 2 : 1;
            btnVpn.setVisibility(vpnPillState == 0 ? View.GONE : View.VISIBLE);
            btnVpn.setActivated(vpnPillState == 2);
            btnVpn.setText(R.string.vpn);
            btnVpn.setContentDescription(getString(R.string.vpn) + ", "
                    + getString(vpnPillState == 2 ? R.string.connected : R.string.not_connected));
        }
    }

    /** Launch intent of the configured VPN app, its TV entry first; null when none is set or installed. */
    public final Intent vpnAppIntent() {
        if (vpnApp == null || vpnApp.isEmpty()) return null;
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(vpnApp);
        return intent != null ? intent : pm.getLaunchIntentForPackage(vpnApp);
    }

    /** Starts the stats sampling on the stats thread whose handler is bg (StatsSampler). */
    public final void sampleStats(Handler bg) {
        new StatsSampler(this, bg).run();
    }

    /**
     * Shows the race weekend that is on, from LEAD before its first session until TAIL after its
     * last, with each session's state; hides the panel otherwise.
     */
    public final void updateRace() {
        // No race panel in this layout: nothing to do.
        if (racePanel == null) return;
        java.time.Instant now = java.time.Instant.now();
        RaceWeekend.Race race = null;
        // Each race needs at least one session, with the first and last entries as the earliest
        // and latest starts.
        if (raceCalendar != null) for (Object item : raceCalendar) {
            RaceWeekend.Race r = (RaceWeekend.Race) item;
            java.time.Instant first = r.sessions.get(0).start;
            java.time.Instant last = r.sessions.get(r.sessions.size() - 1).start;
            // A race qualifies while now is in [first − LEAD, last + TAIL); if two qualify, the
            // one whose first session is earlier wins.
            if (!now.isBefore(first.minus(RaceWeekend.LEAD)) && now.isBefore(last.plus(RaceWeekend.TAIL))
                    && (race == null || first.isBefore(race.sessions.get(0).start))) race = r;
        }
        // No race in its window hides the panel.
        if (race == null) { racePanel.setVisibility(View.GONE); return; }
        // The kicker leaves out the place when it is empty.
        raceKicker.setText(race.place.isEmpty()
                ? getString(R.string.race_round, race.round)
                : getString(R.string.race_round_place, race.round, race.place));
        raceHeadline.setText(race.name);
        StringBuilder lines = new StringBuilder();
        boolean nextFound = false;
        // One line per session: title, weekday and time, then a state word except for LATER
        // sessions.
        for (int i = 0; i < race.sessions.size(); i++) {
            RaceWeekend.Session session = race.sessions.get(i);
            // A session is live from its start until the next one starts, or TAIL at the most.
            java.time.Instant end = session.start.plus(RaceWeekend.TAIL);
            if (i + 1 < race.sessions.size() && race.sessions.get(i + 1).start.isBefore(end)) {
                end = race.sessions.get(i + 1).start;
            }
            // Only the first session not yet started is NEXT; the ones after it are LATER. Example
            // with sessions at 10:00, 12:00 and 14:00 and now 12:30 (TAIL over two hours): the
            // first is DONE, the second LIVE, the third NEXT.
            RaceWeekend.Status state = now.isBefore(session.start)
                    ? (nextFound ? RaceWeekend.Status.LATER : RaceWeekend.Status.NEXT)
                    : now.isBefore(end) ? RaceWeekend.Status.LIVE : RaceWeekend.Status.DONE;
            if (state == RaceWeekend.Status.NEXT) nextFound = true;
            if (lines.length() > 0) lines.append('\n');
            lines.append(session.title(getResources())).append("  ")
                    .append(DateUtils.formatDateTime(this, session.start.toEpochMilli(),
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
            if (state != RaceWeekend.Status.LATER) {
                lines.append("  ").append(getString(state == RaceWeekend.Status.LIVE ? R.string.race_live
                        : state == RaceWeekend.Status.NEXT ? R.string.race_next : R.string.race_done));
            }
        }
        raceSessions.setText(lines);
        racePanel.setVisibility(View.VISIBLE);
    }

    /** % busy since the last call; -1 while there is no earlier reading to compare with. */
    public final int cpuPercent() {
        // The first line of /proc/stat is "cpu" followed by user, nice, system, idle, iowait, irq
        // and softirq tick counts.
        if (!procStatDead) {
            String line = readFirstLine("/proc/stat");
            int pct;
            // A first line that doesn't start with "cpu" is treated like an unreadable file.
            if (line != null && line.startsWith("cpu")) {
                String[] fields = line.trim().split("\\s+");
                // At least user, nice, system and idle are needed; iowait, irq and softirq are
                // added when present.
                if (fields.length >= 5) {
                    try {
                        long user = Long.parseLong(fields[1]);
                        long nice = Long.parseLong(fields[2]);
                        long system = Long.parseLong(fields[3]);
                        long idle = Long.parseLong(fields[4]);
                        long iowait;
                        if (fields.length > 5) {
                            iowait = Long.parseLong(fields[5]);
                        } else {
                            iowait = 0L;
                        }
                        // Busy share = (Δtotal − Δidle) / Δtotal, with iowait counted as idle.
                        long total = user + nice + system + idle + iowait
                                + (fields.length > 6 ? Long.parseLong(fields[6]) : 0L)
                                + (fields.length > 7 ? Long.parseLong(fields[7]) : 0L);
                        long idleAll = idle + iowait;
                        long totalPrev = this.cpuTotalPrev;
                        // First reading: store the baseline and report -1.
                        if (totalPrev < 0L) {
                            this.cpuTotalPrev = total;
                            cpuIdlePrev = idleAll;
                            pct = -1;
                        } else {
                            // Worked example: previous total 1000 and idle 800, now 1100 and 860;
                            // Δtotal 100, Δidle 60, result round(40 × 100 / 100) = 40 %.
                            long totalDelta = total - totalPrev;
                            long idleDelta = idleAll - cpuIdlePrev;
                            this.cpuTotalPrev = total;
                            cpuIdlePrev = idleAll;
                            // No ticks elapsed gives -1 rather than a division by zero.
                            if (totalDelta > 0L) {
                                pct = Math.max(0, Math.min(100,
                                        (int) Math.round((totalDelta - idleDelta) * 100.0 / totalDelta)));
                            } else {
                                pct = -1;
                            }
                        }
                    } catch (NumberFormatException e) {
                        pct = -2;
                    }
                } else {
                    pct = -2;
                }
            } else {
                pct = -2;
            }
            // -2 is only internal, for "unparsable"; every other value is returned.
            if (pct != -2) {
                return pct;
            }
            // /proc/stat is unreadable: fall back to the cpuidle counters from now on
            procStatDead = true;
            // The fallback starts with a fresh baseline, so its first reading returns -1.
            this.idlePrev = -1L;
        }
        // Fallback: sum the idle time of every cpuidle state of every CPU.
        long idleSum = 0L;
        int cores = 0;
        // Scans CPUs 0 to 7 and stops at the first CPU without a readable state0.
        for (int cpu = 0; cpu < 8; cpu++) {
            int state = 0;
            boolean got = false;
            // States 0 to 7 per CPU; a missing or unparsable file ends the scan of that CPU,
            // keeping the states already summed.
            while (state < 8) {
                String line = readFirstLine("/sys/devices/system/cpu/cpu" + cpu + "/cpuidle/state" + state + "/time");
                if (line == null) {
                    break;
                }
                try {
                    idleSum += Long.parseLong(line.trim());
                    state++;
                    got = true;
                    continue;
                } catch (NumberFormatException e) {
                }
                break;
            }
            // A CPU with no state at all ends the CPU scan, so cores counts only leading CPUs.
            if (!got) {
                break;
            }
            cores++;
        }
        // No cpuidle data either: -1.
        if (cores != 0) {
            // Milliseconds times 1000 gives microseconds, the unit of the cpuidle time files.
            long wall = SystemClock.elapsedRealtime() * 1000L;
            long prevIdle = this.idlePrev;
            if (prevIdle < 0L) {
                this.idlePrev = idleSum;
                wallPrev = wall;
            } else {
                long idleDelta = idleSum - prevIdle;
                // The wall time available is elapsed time times the number of cores, because each
                // core adds its own idle time.
                long wallDelta = (wall - wallPrev) * cores;
                this.idlePrev = idleSum;
                wallPrev = wall;
                if (wallDelta > 0L) {
                    // Worked example: 2 cores, 1 s elapsed → wallDelta 2,000,000 µs; idle grew by
                    // 1,500,000 µs → round(500,000 × 100 / 2,000,000) = 25 %.
                    return Math.max(0, Math.min(100, (int) Math.round((wallDelta - idleDelta) * 100.0 / wallDelta)));
                }
            }
        }
        // Baseline reading, no time elapsed, or no counters at all.
        return -1;
    }


    /**
     * Records the user's choice for a module card and rebuilds the tiles so the grid shows the
     * outcome.
     */
    public final void decideCard(Cards.Card card, boolean accepted) {
        // The step writes the "show" or "hide" record of the card to cards.json.
        boolean saved = (Boolean) Shamsi.run(
                new SaveCardStep(this, card, accepted), Boolean.FALSE);
        // A failed save shows a toast and sets promptsPaused, so showCardPrompt stays quiet until
        // onResume clears the flag.
        if (!saved) {
            Toast.makeText(this, R.string.card_not_saved, Toast.LENGTH_SHORT).show();
            promptsPaused = true;
        }
        // Reloads even after a failed save, so the grid reflects what is stored.
        reloadTiles();
    }


    /**
     * Only attached children are set here; tiles attached later get their alpha from the attach
     * listener added in onCreate.
     */
    public final void dimOthers() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            child.setAlpha(tileAlpha(grid.getChildAdapterPosition(child)));
        }
    }


    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key, handled or not, restarts the idle countdown.
        restartIdleScreensaver();
        int keyCode = event.getKeyCode();
        boolean handled = true;
        // Key codes of 1000 and above are looked up in homeAppKeys (the int key code is boxed for
        // the lookup); when RemoteKeys handles one, the event goes no further.
        if (keyCode >= 1000 && RemoteKeys.handle(this, event, (String) homeAppKeys.get(event.getKeyCode()), null)) {
            return true;
        }
        // A configured settings key is consumed on both down and up, but acts only on an up that
        // wasn't canceled.
        for (int settingsKey : settingsKeycodes) {
            if (event.getKeyCode() != settingsKey) {
                continue;
            }
            // Opens either the quick settings panel or the system settings screen, depending on
            // settingsKeyPanel.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                open(settingsKeyPanel ? new Intent(this, QuickSettingsActivity.class)
                        : Lunar.intent(this, "android.settings.SETTINGS"));
            }
            return true;
        }
        // The menu key opens the tile menu only with no reorder, popup or card prompt in the way.
        if (tileMenuEnabled && !reordering && openPopup == null && cardPrompt == null
                && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // Only a focused apps tile within the items list, and not this launcher's own tile,
            // gets the menu; anything else falls through.
            int focused = focusedTilePosition();
            if (focused >= 0 && focused < adapter.items.size()
                    && !getPackageName().equals(adapter.packageAt(focused))) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onTileLongPress(getCurrentFocus(), focused);
                }
                return true;
            }
        }
        // Without a reorder session, keys get normal handling.
        if (!reordering) {
            return super.dispatchKeyEvent(event);
        }
        // Dock editing: select keys choose on the up event; back steps back or ends the edit;
        // other keys navigate normally.
        if (dockEditing) {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            int code = event.getKeyCode();
            // Center, Enter and numpad Enter all count as select.
            boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ESCAPE) {
                int focused = focusedTilePosition();
                // A select with focus outside the tiles is consumed and ignored.
                if (select && focused >= 0) {
                    // Acting on the up event keeps the down from reaching the tile focused after
                    // the change.
                    if (!down) {
                        int movableCount = adapter.movableCount();
                        if (dockEditAppKey != null) {
                            // an app was chosen first: the selected dock slot takes it
                            if (focused < Math.min(COLUMNS, movableCount)) {
                                int appPosition = adapter.positionOf(dockEditAppKey);
                                if (appPosition >= 0) {
                                    swapIntoDock(focused, appPosition);
                                } else {
                                    endReorder();
                                }
                            }
                        } else {
                            // Slot-first editing: the first select picks a dock slot, the second
                            // picks the app for it.
                            int slot = this.dockEditSlot;
                            // Worked example with COLUMNS 4 and 10 movable tiles: select on
                            // position 2 stores slot 2, dims the other dock tiles and moves focus
                            // to position min(4, 9) = 4, the first tile after the dock.
                            if (slot < 0) {
                                if (focused < Math.min(COLUMNS, movableCount)) {
                                    this.dockEditSlot = focused;
                                    dimOthers();
                                    // With fewer movable tiles than columns, say 3, focus goes to
                                    // position min(4, 2) = 2, the last tile.
                                    focusTile(Math.min(COLUMNS, movableCount - 1));
                                    Toast.makeText(this, R.string.dock_edit_pick_app, Toast.LENGTH_LONG).show();
                                }
                            } else if (focused < movableCount) {
                                swapIntoDock(slot, focused);
                            }
                        }
                    }
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            } else if (!down) {
                // App-first editing has no step to undo, so back ends the edit.
                if (dockEditAppKey != null) {
                    endReorder();
                } else {
                    int slot = this.dockEditSlot;
                    // With a slot chosen, back forgets it, restores the dimming and refocuses that
                    // slot; otherwise back ends the reorder.
                    if (slot >= 0) {
                        this.dockEditSlot = -1;
                        dimOthers();
                        focusTile(slot);
                    } else {
                        endReorder();
                    }
                }
            }
            // The down event of a select or back key is consumed with nothing done, so only the up
            // acts.
            return handled;
        }
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        int code = event.getKeyCode();
        boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE;
        String moving = this.movingKey;
        // While a tile is carried, arrows move it and select or back puts it down.
        if (moving != null) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Moves happen on the down event, so holding an arrow repeats the move.
                    if (down) {
                        int from = adapter.positionOf(moving);
                        int movableCount = adapter.movableCount();
                        // If the carried key has vanished or is no longer movable, the move is
                        // dropped and the dimming lifted.
                        if (from >= 0 && from < movableCount) {
                            // A single-row grid has no rows to move between, so up and down do
                            // nothing there.
                            if (!singleRow || code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN) {
                                int to;
                                // In a mirrored grid, left moves toward higher positions and right
                                // toward lower ones.
                                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    if (rtlAppGrid) {
                                        to = from + 1;
                                    } else {
                                        to = from - 1;
                                    }
                                } else if (code != KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                                        to = from - COLUMNS;
                                    } else {
                                        int columns = COLUMNS;
                                        to = from + columns;
                                        // Worked example with COLUMNS 4 and 10 movable tiles: down
                                        // from 5 goes to 9; down from 7 would be 11, so it lands
                                        // on the last tile, 9, because row 1 is above row 2 of
                                        // tile 9; down from 9 stays put, since it is already on
                                        // the last row.
                                        if (to >= movableCount) {
                                            // below the last full row: drop onto the last tile unless already on the last row
                                            int row = from / columns;
                                            to = movableCount - 1;
                                            if (row >= to / columns) {
                                                to = from;
                                            }
                                        }
                                    }
                                } else if (!rtlAppGrid) {
                                    to = from + 1;
                                } else {
                                    to = from - 1;
                                }
                                // Moves off either end, such as up from row 0, are ignored.
                                if (to >= 0 && to < movableCount && to != from) {
                                    int target = to;
                                    // keepScroll holds the first visible tile in place, so the
                                    // grid doesn't jump as the list changes.
                                    keepScroll(() -> adapter.move(from, target));
                                    // Ending up inside the first COLUMNS positions adds the key to
                                    // the dock for this session; leaving them removes it.
                                    if (target < COLUMNS) {
                                        dockInSession.add(this.movingKey);
                                    } else {
                                        dockInSession.remove(this.movingKey);
                                    }
                                    // Focus is set on the next animation frame, after the move has
                                    // been laid out.
                                    grid.postOnAnimation(new Runnable() {
                                        @Override
                                        public void run() {
                                            focusTile(target);
                                        }
                                    });
                                }
                            }
                        } else {
                            this.movingKey = null;
                            dimOthers();
                        }
                    }
                    return true;
                // Select or back puts the tile down (on the up event); other keys keep normal
                // handling while carrying.
                default:
                    if (!select && !back) {
                        return super.dispatchKeyEvent(event);
                    }
                    // The down of select or back is consumed, so the up that ends the carry is the
                    // only one that acts.
                    if (!down) {
                        this.movingKey = null;
                        dimOthers();
                    }
                    return true;
            }
        }
        // Back during a reorder ends it, on the up event.
        if (back) {
            if (!down) {
                endReorder();
            }
            return true;
        }
        int focused = focusedTilePosition();
        View currentFocus = getCurrentFocus();
        // Select on the library tile during a reorder ends the session and opens the library.
        if (select && currentFocus != null && currentFocus.getId() == R.id.btnLibrary) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                endReorder();
                onLibraryRequested();
            }
            return true;
        }
        // Select on a tile picks it up; select with focus elsewhere in the grid is consumed.
        if (select && grid.hasFocus()) {
            if (!down && focused >= 0) {
                pickUp(focused);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Shows a popup under its anchor with a short grow-and-fade entrance.
     */
    public final void dropIn(PopupWindow popup, View content, View anchor, int gravity) {
        content.setAlpha(0.0F);
        // A pivot at the top makes the vertical scale grow downward from the anchor.
        content.setPivotY(0.0F);
        content.setScaleY(0.92F);
        content.setTranslationY(density * -8.0F);
        // Shown 10 dp below the anchor before animating; reduced motion shortens the entrance from
        // 220 to 90 ms.
        popup.showAsDropDown(anchor, 0, (int) (density * 10.0F), gravity);
        content.animate().alpha(1.0F).scaleY(1.0F).translationY(0.0F).setDuration(reducedMotion ? 90L : 220L)
                .setInterpolator(new DecelerateInterpolator(1.6F)).start();
    }


    /**
     * Closes a reorder session and saves the order if it changed.
     */
    public final void endReorder() {
        // Safe to call when no session is open; onPause and reloadTiles call it unconditionally.
        if (!reordering) {
            return;
        }
        dockEditing = false;
        dockEditSlot = -1;
        dockEditAppKey = null;
        movingKey = null;
        dimOthers();
        reordering = false;
        synchronized (Lunar.class) {
            Lunar.editing = false;
        }
        adapter.reordering = false;
        int accent;
        // Restores the festive accent (a default amber when the festival sets none), or 0 outside
        // a festival.
        if (festive) {
            accent = festival.accent;
            if (accent == 0) {
                accent = 0xFFFFB23C;
            }
        } else {
            accent = 0;
        }
        glass.setAccent(accent);
        btnReorder.setActivated(false);
        ArrayList keys = adapter.movableKeys();
        ArrayList startOrder = this.orderAtStart;
        this.orderAtStart = null;
        int docked;
        // With placeholders kept, the saved order must also record how many tiles are docked.
        if (fillDockLeavesSlots) {
            docked = 0;
            // Counts keys among the first COLUMNS positions that were docked during the session.
            for (int i = 0; i < Math.min(COLUMNS, keys.size()); i++) {
                if (dockInSession.contains(keys.get(i))) {
                    docked++;
                }
            }
            // tiles put into the dock this session go first, everything else keeps its order
            ArrayList dockedKeys = new ArrayList<>();
            List rest = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                // Worked example with COLUMNS 4, keys [A, B, C, D, E] and dockInSession {A, C}:
                // docked = 2 and the list becomes [A, C, B, D, E].
                String key = (String) keys.get(i);
                (i < COLUMNS && dockInSession.contains(key) ? dockedKeys : rest).add(key);
            }
            // Docked keys first, the rest after them in their current order.
            dockedKeys.addAll(rest);
            keys = dockedKeys;
        } else {
            docked = -1;
        }
        this.dockInSession = null;
        // Nothing is saved when the key order and the docked count are both unchanged.
        if (!keys.equals(startOrder) || fillDockLeavesSlots && docked != dockedAtStart) {
            // The dock list is stored with the order; on reading, an order saved with a different
            // dock list is ignored.
            String dock = String.join(",", dockApps);
            List savedKeys = Collections.unmodifiableList(new ArrayList<>(keys));
            File file = new File(getFilesDir(), "order.txt");
            // File format: the header line "tvhome-order 1", a "dock" line, an optional "docked N"
            // line, then one key per line.
            StringBuilder builder = new StringBuilder("tvhome-order 1\ndock ");
            builder.append(dock);
            builder.append('\n');
            if (docked >= 0) {
                builder.append("docked ");
                builder.append(docked);
                builder.append('\n');
            }
            for (String key : (List<String>) savedKeys) {
                builder.append(key);
                builder.append('\n');
            }
            String text = builder.toString();
            boolean written = true;
            // Load, merge and commit share the Lunar.class lock with other writers of the same
            // state.
            synchronized (Lunar.class) {
                try {
                    JSONObject state = Lunar.load(file.getParentFile());
                    JSONObject next = Lunar.copy(state);
                    // The commit is skipped when the stored text already matches.
                    if (!text.equals(state.getJSONObject("files").optString(file.getName()))) {
                        if (file.getName().equals("order.txt")) {
                            // keep keys the stored order knows but this one doesn't, near their old place
                            Order order = Order.decode(text);
                            // The previous stored order; an unreadable or empty one gives null and
                            // the merge keeps only the new keys.
                            Order previous = Order.decode(state.getJSONObject("files").optString("order.txt", ""));
                            if (order == null) {
                                throw new IllegalArgumentException("Invalid order");
                            }
                            // Keys the previous order had that are missing now go back at their
                            // old index, capped at the list end. Example: previous [X, A, B] and
                            // new [A, B] give [X, A, B].
                            ArrayList merged = new ArrayList<>(order.keys);
                            if (previous != null) {
                                for (int i = 0; i < previous.keys.size(); i++) {
                                    if (!merged.contains(previous.keys.get(i))) {
                                        // Inserting at min(i, size) keeps the index valid when the
                                        // merged list is shorter than i.
                                        merged.add(Math.min(i, merged.size()), (String) previous.keys.get(i));
                                    }
                                }
                            }
                            String mergedDock = order.dock;
                            int mergedDocked = order.docked;
                            List mergedKeys = Collections.unmodifiableList(new ArrayList<>(merged));
                            StringBuilder mergedBuilder = new StringBuilder("tvhome-order 1\ndock ");
                            mergedBuilder.append(mergedDock);
                            mergedBuilder.append('\n');
                            if (mergedDocked >= 0) {
                                mergedBuilder.append("docked ");
                                mergedBuilder.append(mergedDocked);
                                mergedBuilder.append('\n');
                            }
                            for (String key : (List<String>) mergedKeys) {
                                mergedBuilder.append(key);
                                mergedBuilder.append('\n');
                            }
                            text = mergedBuilder.toString();
                        }
                        // The merged text replaces order.txt inside the "files" object of the
                        // stored state.
                        next.getJSONObject("files").put(file.getName(), text);
                        Lunar.commit(file.getParentFile(), state, next, false);
                    }
                } catch (Exception e) {
                    // Any failure while loading, merging or committing leaves the stored order as
                    // it was and turns into a toast below.
                    Log.e("DaldaNo.Desktop", "Layout not saved", e);
                    written = false;
                }
            }
            // After a successful save, the adapter's ranks follow the keys just saved, so the next
            // rebuild sorts by them.
            if (written) {
                HashMap ranks = new HashMap<>();
                // Ranks apply only while the saved dock list matches dockApps, the same rule
                // onCreate uses when reading order.txt.
                if (dock.equals(String.join(",", dockApps))) {
                    for (int i = 0; i < savedKeys.size(); i++) {
                        ranks.put((String) savedKeys.get(i), i);
                    }
                }
                // -1 tells reloadTiles to take the dock from favourites instead of the saved
                // count.
                int savedDocked = !dock.equals(String.join(",", this.dockApps)) ? -1 : docked;
                adapter.savedRanks = ranks;
                adapter.savedDocked = savedDocked;
            } else {
                Toast.makeText(this, R.string.reorder_not_saved, Toast.LENGTH_SHORT).show();
            }
        }
        // The session is over, so the rebuild brings back empty dock slots, which were left out
        // during reordering.
        if (fillDockLeavesSlots) {
            reloadTiles();
        }
    }


    /**
     * Brings the poster to its resting opacity, instantly when animations are off.
     */
    public final void fadeHeroArt(int duration) {
        if (!animations) {
            heroArt.setAlpha(heroArtAlpha);
        } else {
            // Reduced motion caps the fade at 90 ms.
            heroArt.animate().alpha(heroArtAlpha).setDuration(reducedMotion ? Math.min(duration, 90) : duration).start();
        }
    }


    /**
     * Fills the hero title and, for the cinematic layout, its last-opened line and position dots.
     */
    public final void fillHero(String label, int pos) {
        heroName.setText(label);
        if (!cinematic) return;   // only the cinematic hero shows the recents line and dots
        // Recents line: when this app was last opened. Never-opened tiles show no line.
        String pkg = adapter.packageAt(pos);
        // The "last_opened" preferences hold a millisecond time per package; 0 or missing means
        // never opened.
        long last = pkg == null
                ? 0 : getSharedPreferences("last_opened", MODE_PRIVATE).getLong(pkg, 0);
        if (last <= 0) {
            heroMeta.setVisibility(View.INVISIBLE);
        } else {
            // Example: opened 20 minutes ago reads as a minute-resolution span; opened 30 seconds
            // ago is moved back to a minute ago, so it also reads as a minute span.
            long now = System.currentTimeMillis();
            // Clamp to at least a minute ago so a fresh stamp never reads as in the future.
            long ago = Math.min(last, now - DateUtils.MINUTE_IN_MILLIS);
            // An hour or more uses day resolution, and the time of day is appended after a comma.
            String rel;
            if (now - ago < DateUtils.HOUR_IN_MILLIS) {
                // Under an hour: minute resolution.
                rel = DateUtils.getRelativeTimeSpanString(
                        ago, now, DateUtils.MINUTE_IN_MILLIS).toString();
            } else {
                rel = DateUtils.getRelativeTimeSpanString(
                        ago, now, DateUtils.DAY_IN_MILLIS).toString();
                // Day buckets get the time of day appended; in English "Yesterday"/"Today"
                // are lowercased to read as part of the sentence.
                boolean dayBucket = Locale.getDefault().getLanguage().equals("en")
                        && (rel.startsWith("Yesterday") || rel.startsWith("Today"));
                if (dayBucket) rel = Character.toLowerCase(rel.charAt(0)) + rel.substring(1);
                rel += ", " + DateUtils.formatDateTime(this, ago, DateUtils.FORMAT_SHOW_TIME);
            }
            // Relative time in solid white, the rest in the view's own colour.
            String meta = getString(R.string.last_opened, rel);
            SpannableString styled = new SpannableString(meta);
            // If formatting changed the span so it no longer appears in meta, the line is shown
            // without the white span.
            int at = meta.indexOf(rel);
            if (at >= 0) styled.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                    at, at + rel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            heroMeta.setText(styled);
            heroMeta.setVisibility(View.VISIBLE);
        }
        if (!heroDotsShown) return;   // preference off: skip the whole indicator
        // Position indicator: one dot per docked column, the focused one lit and widened.
        int cols = Math.min(adapter.emptySlots > 0
                ? adapter.docked : adapter.dockSize, COLUMNS);
        // The dots are hidden when the dock has fewer than two columns.
        heroDots.setVisibility(cols > 1 ? View.VISIBLE : View.INVISIBLE);
        // Rebuild when the column count changes; RTL mirrors by index.
        if (heroDots.getChildCount() != cols) {
            // Dots are 6 dp circles (radius 3 dp) with a 6 dp gap, built only when the count
            // changes.
            heroDots.removeAllViews();
            for (int i = 0; i < cols; i++) {
                View dot = new View(this);
                GradientDrawable d = new GradientDrawable();
                d.setCornerRadius(3 * density);
                dot.setBackground(d);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) (6 * density), (int) (6 * density));
                if (i > 0) lp.leftMargin = (int) (6 * density);
                heroDots.addView(dot, lp);
            }
        }
        // Dot i lights up when pos equals i; in a mirrored grid dot i is drawn as child cols − 1 −
        // i. Example: cols 4, pos 1, mirrored → child 2 is lit.
        for (int i = 0; i < cols; i++) {
            View dot = heroDots.getChildAt(rtlAppGrid ? cols - 1 - i : i);
            boolean lit = i == pos;
            ((GradientDrawable) dot.getBackground()).setColor(
                    lit ? 0xFFFFFFFF : 0x4DFFFFFF);
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            // The lit dot stretches to 20 dp; layout params are set only when the width changes.
            int w = (int) ((lit ? 20 : 6) * density);
            if (lp.width != w) { lp.width = w; dot.setLayoutParams(lp); }
        }
    }


    /** First visible top-row button other than Inputs; falls back to Settings. */
    public final View firstTopButton() {
        // Also the fallback focus target when no tile can take focus.
        ViewGroup row = findViewById(R.id.topButtons);
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v != btnInputs && v.getVisibility() == View.VISIBLE) return v;
        }
        return findViewById(R.id.btnSettings);
    }


    /** Focuses the library tile at the end of the grid; falls back to the last apps tile
     *  when there is no library tile. When its row is off-screen the view isn't laid out
     *  yet, so it scrolls there and settles focus once the row exists. */
    public final void focusLibrary() {
        cancelPendingFocusScroll();
        View lib = null;
        // The library tile, when present, sits right after the last item, at index items.size().
        int pos = adapter.items.size();
        // Focus goes to the library tile only if it is laid out and fully visible vertically.
        if (adapter.isLibraryAt(pos)) {
            RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(pos);
            if (vh != null) {
                View tile = vh.itemView.findViewById(R.id.btnLibrary);
                Rect r = new Rect();
                // A partly clipped tile is left alone, so the scroll below brings it fully into
                // view first.
                if (tile.getGlobalVisibleRect(r) && r.height() >= tile.getHeight()) lib = tile;
            }
        } else {
            // No library tile at the end of the list: settle on the last apps tile.
            libraryFocusPending = false;
            // No library tile: the last apps tile takes focus instead.
            focusTile(Math.max(0, adapter.items.size() - 1));
            return;
        }
        // libraryFocusPending clears only once focus actually lands, so onWindowFocusChanged can
        // try again.
        if (lib != null) {
            if (lib.requestFocus()) libraryFocusPending = false;
        } else if (!animations) {
            // scrollToPosition may not lay the row out until the next pass, hence the post.
            grid.scrollToPosition(pos);
            grid.post(new Runnable() { public void run() {
                if (appLibrary != null) return;
                View v2 = null;   // may still be off-screen after the jump
                RecyclerView.ViewHolder vh2 = grid.findViewHolderForAdapterPosition(pos);
                if (vh2 != null) v2 = vh2.itemView.findViewById(R.id.btnLibrary);
                if (v2 != null && v2.requestFocus()) libraryFocusPending = false;
                else firstTopButton().requestFocus();
            }});
        } else {
            // Animations on: wait for scroll frames until the library row's holder exists, then
            // stop listening.
            pendingFocusScroll = new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (appLibrary != null) return;   // dialog open: try next frame
                    RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
                    if (vh == null) return;
                    cancelPendingFocusScroll();
                    View b = vh.itemView.findViewById(R.id.btnLibrary);
                    if (b.requestFocus()) libraryFocusPending = false;
                }
            };
            grid.addOnScrollListener(pendingFocusScroll);
            grid.smoothScrollToPosition(pos);
        }
    }


    /** Focuses the focusable apps tile nearest the given position. When its row is
     *  off-screen, scrolls there first per the animations pref, settling on the tile as it
     *  becomes visible. */
    public final void focusTile(int target) {
        // Any earlier pending library focus is dropped in favour of this tile.
        libraryFocusPending = false;
        cancelPendingFocusScroll();
        // Empty items list: only the library tile or the header remain.
        if (adapter.items.size() == 0) {
            // Empty grid: the library tile is the only tile left; otherwise the button row.
            if (adapter.isLibraryAt(0)) focusLibrary(); else firstTopButton().requestFocus();
            return;
        }
        // The target is clamped into the items list, then moved to the nearest focusable tile.
        // Example: target 12 with 8 items → 7, then focusablePosition(7).
        int pos = adapter.focusablePosition(Math.max(0,
                Math.min(target, adapter.items.size() - 1)));
        // An attached tile takes focus at once.
        RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(pos);
        if (vh != null) {
            View card = vh.itemView.findViewById(R.id.card);
            // requestFocus does nothing on a view that already has focus, so onTileFocused is
            // called directly to realign the glass and hero.
            if (card.isFocused()) onTileFocused(card, pos); else card.requestFocus();
            return;
        }
        // Off-screen tile: the scroll style follows the animations setting, as in focusLibrary.
        if (!animations) {
            grid.scrollToPosition(pos);
            grid.post(new Runnable() { public void run() {
                RecyclerView.ViewHolder v2 = grid.findViewHolderForAdapterPosition(pos);
                (v2 != null ? v2.itemView.findViewById(R.id.card) : firstTopButton())
                        .requestFocus();   // over-long lists can still leave it off-screen
            }});
        } else {
            // Off-screen: scroll there, then settle focus on the tile once it is laid out.
            pendingFocusScroll = new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (appLibrary != null) return;   // dialog open: re-check next frame
                    RecyclerView.ViewHolder v2 = rv.findViewHolderForAdapterPosition(pos);
                    if (v2 == null) return;
                    cancelPendingFocusScroll();
                    View c = v2.itemView.findViewById(R.id.card);
                    if (c.isFocused()) onTileFocused(c, pos); else c.requestFocus();
                }
            };
            grid.addOnScrollListener(pendingFocusScroll);
            grid.smoothScrollToPosition(pos);
        }
    }


    /** Grid position of the apps tile currently holding focus, or -1 when focus is
     *  elsewhere. */
    public final int focusedTilePosition() {
        // Only a focused card whose parent is a grid item counts; anything else gives -1.
        View v = getCurrentFocus();
        // The card sits directly inside the item view, so the parent's adapter position is the
        // tile's.
        if (v == null || v.getId() != R.id.card || !(v.getParent() instanceof View)) return -1;
        return grid.getChildAdapterPosition((View) v.getParent());
    }


    /** A popup shell: transparent window background, outside-touch dismiss, no animation or
     *  elevation; it becomes the open popup. */
    public final PopupWindow glassPopup(View content, int width) {
        // Focusable (the last argument), so remote keys go to the popup while it is open.
        PopupWindow popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(0);
        popup.setElevation(0);
        // Dismissing hides the glass and releases openPopup if it still points here; callers that
        // set their own dismiss listener replace this one.
        popup.setOnDismissListener(() -> {
            hideGlass();
            if (openPopup == popup) openPopup = null;
        });
        // The popup becomes the open one immediately, before it is shown.
        openPopup = popup;
        return popup;
    }


    public final void hideHero() {
        // Already hidden: no animations started again.
        if (!heroShown) return;
        // The ambient colour animation is stopped and running fades canceled, so the fade-outs
        // don't compete with them.
        stopAmbientAnimation();
        hero.animate().cancel();
        ambient.animate().cancel();
        heroArt.animate().cancel();
        heroShown = false;
        // Fades of 160 ms for the title and 300 ms for glow and poster; without animations the
        // views are hidden at once.
        if (animations && !reducedMotion) {
            hero.animate().alpha(0).setDuration(160).start();
            if (ambientGlow) ambient.animate().alpha(0).setDuration(300).start();
            heroArt.animate().alpha(0).setDuration(300).start();
        } else {
            hero.setAlpha(0f);
            ambient.setAlpha(0f);
            heroArt.setAlpha(0f);
        }
    }


    /**
     * Hiding twice does nothing; the flag is cleared before fading.
     */
    public final void hideGlass() {
        if (!glassShown) return;
        glassShown = false;
        glass.animate().cancel();
        if (animations && !reducedMotion) glass.animate().alpha(0).setDuration(160).start();
        else glass.setAlpha(0f);
    }


    /** Runs a mutation while keeping the first visible tile anchored at its current offset. */
    public final void keepScroll(Runnable block) {
        // Anchors the first visible tile so inserting or moving items doesn't make the grid jump.
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        // NO_POSITION (empty grid) skips anchoring and just runs the block.
        int topPos = lm.findFirstVisibleItemPosition();
        int topOffset = 0;
        View anchor = null;
        if (topPos != RecyclerView.NO_POSITION) {
            anchor = lm.findViewByPosition(topPos);
            // The offset is measured along the scroll axis: from the left padding for a horizontal
            // row, from the right edge in a mirrored row, from the top padding for a vertical
            // grid. Example: first visible tile 8 sits 40 px above the top padding → offset −40.
            if (anchor != null) topOffset = singleRow
                    ? (rtlAppGrid ? grid.getWidth() - grid.getPaddingRight() - lm.getDecoratedRight(anchor)
                                  : lm.getDecoratedLeft(anchor) - grid.getPaddingLeft())
                    : lm.getDecoratedTop(anchor) - grid.getPaddingTop();
        }
        block.run();
        // Restores that tile to the same offset, e.g. scrollToPositionWithOffset(8, −40).
        if (anchor != null) lm.scrollToPositionWithOffset(topPos, topOffset);
    }


    // ---------- TV provider ----------

    /** Launch intent for the configured TV provider, or null when disabled in Settings or
     *  when nothing resolves. Prefers getLeanbackLaunchIntentForPackage; falls back to the
     *  configured alternate action against that package. */
    public final Intent liveTvIntent() {
        // An empty package means the Live TV option is off.
        if (liveTvPkg.isEmpty()) return null;
        PackageManager pm = getPackageManager();
        Intent i = pm.getLeanbackLaunchIntentForPackage(liveTvPkg);
        // The alternate action is used only when the package has no TV launch entry and the action
        // resolves to an activity in it.
        if (i == null && !liveTvAction.isEmpty()) {
            Intent alt = new Intent(liveTvAction).setPackage(liveTvPkg);
            if (pm.resolveActivity(alt, 0) != null) i = alt;
        }
        return i;
    }


    /** Strips a button down to its icon: the label moves to the content description and the
     *  button shrinks to a fixed narrow width. */
    public final void makeIconOnly(TextView view) {
        // The label goes into the content description, so screen readers still have a name after
        // the text is removed.
        view.setContentDescription(view.getText());
        view.setText(null);
        // Max width is lifted so the fixed 42 dp width below isn't clipped.
        view.setMaxWidth(Integer.MAX_VALUE);
        int pad = Math.round(10 * density);
        view.setPaddingRelative(pad, 0, pad, 0);
        view.setCompoundDrawablePadding(0);
        // 42 dp wide with 10 dp start and end padding: 84 px and 20 px at density 2.
        view.getLayoutParams().width = Math.round(42 * density);
    }


    // ---------- device ----------

    /** Source id mapped to this input in the prefs lines, -1 for "-", or null when unmapped
     *  or unparsable. */
    public final Integer mappedSource(String pkg) {
        // Looks up "name=value" lines from the configuration; no input, or no lines, gives null.
        List m = inputSources;
        if (pkg == null || m == null) return null;
        // mapping keys name the input by the part after the last '/'
        String name = pkg.substring(pkg.lastIndexOf('/') + 1);
        Integer found = null;
        // The first line with a matching name decides. Example: input id "pkg/.Service/HW5" and
        // the line "HW5 = 3" → 3; "HW5=-" → −1.
        for (String line : (List<String>) m) {
            if (line == null) continue;
            int eq = line.indexOf('=');
            // A line without '=' or with nothing before it is skipped.
            if (eq <= 0 || !line.substring(0, eq).trim().equals(name)) continue;
            String s = line.substring(eq + 1).trim();
            // "-" marks an input to leave out of the list; showInputs hides such inputs.
            if (s.equals("-")) return -1;
            try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {}
            // A value that is not an integer stops the search and gives null, even if a later line
            // would match.
            break;
        }
        return found;
    }


    /** Moves the date into the clock's column, right below the clock, and hides the divider
     *  that stood between them. */
    public final void moveDateBelowClock() {
        // The date and clock text views sit in wrapper views, and it is these wrappers that move.
        View date = (View) findViewById(R.id.date).getParent();
        View clock = (View) findViewById(R.id.clock).getParent();
        // The clock's wrapper sits in a vertical bar; the date wrapper is inserted right after it
        // with a 4 dp top margin.
        LinearLayout bar = (LinearLayout) clock.getParent();
        ((ViewGroup) date.getParent()).removeView(date);
        findViewById(R.id.clockDivider).setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(4 * density);
        // RTL menu bar: right-align both the clock and the date.
        if (getResources().getBoolean(R.bool.rtl_menu_bar)) {
            lp.gravity = Gravity.RIGHT;
            ((LinearLayout.LayoutParams) clock.getLayoutParams()).gravity = Gravity.RIGHT;
        }
        // Removed from its old parent first, since a view can't be added while it still has one.
        bar.addView(date, bar.indexOfChild(clock) + 1, lp);
    }


    /** Settings asked to reopen the reorder editor: carry the flag over and recreate. */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the settings screen that openLauncherSettingsIfAsked started with
        // request code 42.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42
                && resultCode == RESULT_OK
                && data != null
                && data.getBooleanExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", false)) {
            // The extra is put on this activity's intent, which recreate() reuses, so the new
            // instance finds it in startPendingSettingsReorder.
            getIntent().putExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", true);
            // Keeps this instance from starting the reorder itself before the recreation.
            settingsRecreationPending = true;
            // Refreshing the baseline keeps onResume's revision check from calling recreate a
            // second time.
            settingsRevision = getSharedPreferences("launcher_settings", MODE_PRIVATE).getLong(
                    "settings_revision", 0L);
            recreate();
        }
    }


    @Override
    public final void onBackPressed() {
        // Back first returns to the first tile; from there it opens the screensaver.
        GridLayoutManager lm = (GridLayoutManager) grid.getLayoutManager();
        // Back jumps to the first tile unless it already holds focus, reordering is on or the
        // app library is open.
        if (!reordering && appLibrary == null && lm != null && adapter.items.size() > 0
                && focusedTilePosition() != 0) {
            // A pending library or scroll focus would fight the jump to the start, so both are
            // dropped.
            libraryFocusPending = false;
            cancelPendingFocusScroll();
            // Scroll straight to the start without animation, then focus the first tile once it is
            // laid out.
            lm.scrollToPositionWithOffset(0, 0);
            lastFocused = 0;
            lastFocusedKey = adapter.getItemCount() > 0 ? adapter.keyAt(0) : null;
            // Posted so the scroll is laid out before focus is requested; the header takes focus
            // if tile 0 is still missing.
            grid.post(new Runnable() { public void run() {
                View c = null;
                RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(0);
                if (vh != null) c = vh.itemView.findViewById(R.id.card);
                (c != null ? c : firstTopButton()).requestFocus();
            }});
            return;
        }
        // Otherwise Back opens the screensaver.
        openScreensaver();
    }


    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // The child lock exists before any path (settings, inputs, open) that checks it.
        childLock = new ChildLock(this);
        setContentView(R.layout.activity_main);
        // Every dp value below is converted with this factor.
        density = getResources().getDisplayMetrics().density;

        // Config is read once here; a settings change takes effect through the recreate that
        // onResume triggers when settings_revision moves.
        Config cfg = Config.load(this);
        // A failure here is logged and startup continues with what was stored.
        try {
            Lunar.observed(this);
        } catch (Exception e) {
            Log.w("DaldaNo.Desktop", "Keeping unreadable owner state unchanged");
        }
        // Maps remote key codes to app keys for dispatchKeyEvent.
        homeAppKeys = RemoteKeys.parseAppKeys(cfg.appKeys, new KeyLookup(0));
        // Restore this launcher's accessibility helpers if Android dropped them
        // from the enabled list. Needs WRITE_SECURE_SETTINGS.
        if (cfg.restoreKeyServices
                && checkSelfPermission(android.Manifest.permission
                        .WRITE_SECURE_SETTINGS)
                        == PackageManager.PERMISSION_GRANTED) {
            // Any RuntimeException while reading or rebuilding the list is swallowed, so startup
            // goes on.
            try {
                ContentResolver cr = getContentResolver();
                String cur = Settings.Secure.getString(cr,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // The system list is colon-separated flattened component names; entries that don't
                // parse are dropped.
                ArrayList<ComponentName> have = new ArrayList<>();
                if (cur != null) {
                    for (String s : cur.split(":")) {
                        ComponentName c = ComponentName.unflattenFromString(s);
                        if (c != null) have.add(c);
                    }
                }
                // The keys of the "accessibility_helpers" preferences name this package's service
                // classes.
                ArrayList<ComponentName> wanted = new ArrayList<>();
                SharedPreferences helpers = getSharedPreferences(
                    "accessibility_helpers", MODE_PRIVATE);
                // The stored values are not used, only the keys.
                for (String k : helpers.getAll().keySet()) {
                    wanted.add(new ComponentName(getPackageName(), k));
                }
                // With no helpers recorded, the system setting is left untouched.
                if (!wanted.isEmpty()) {
                    // others = the enabled services minus the helpers, in their original order.
                    StringBuilder others = new StringBuilder();
                    for (ComponentName s : have) {
                        if (!wanted.contains(s)) {
                            if (others.length() > 0) others.append(':');
                            others.append(s.flattenToShortString());
                        }
                    }
                    // fresh = others followed by every helper. Example: current "a/.A:me/.H" and
                    // helpers H and K → others "a/.A", fresh "a/.A:me/.H:me/.K".
                    StringBuilder fresh = new StringBuilder(others);
                    // change is set only if some helper is missing; a list that already holds them
                    // all is left as is.
                    boolean change = false;
                    for (ComponentName s : wanted) {
                        if (!have.contains(s)) change = true;
                        if (fresh.length() > 0) fresh.append(':');
                        fresh.append(s.flattenToShortString());
                    }
                    // The settings writes run on their own thread, off the UI thread.
                    if (change) {
                        final ContentResolver work = cr;
                        final String original = cur;
                        final String old = others.toString();
                        final String top = fresh.toString();
                        new Thread(() -> {
                            try {
                                // Off, then on again with the helpers added.
                                Settings.Secure.putString(work,
                                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, old);
                                Settings.Secure.putString(work,
                                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, top);
                            } catch (RuntimeException e) {
                                // If either write fails, the original string is written back; a
                                // failure of that too is ignored.
                                try {
                                    Settings.Secure.putString(work,
                                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, original);
                                } catch (RuntimeException ignored) {
                                }
                            }
                        }, "ServiceRepair").start();
                    }
                }
            } catch (RuntimeException e) {
            }
        }

        // Baseline for onResume's check; a later change to the stored revision means settings
        // moved while this activity was alive.
        settingsRevision = getSharedPreferences("launcher_settings", MODE_PRIVATE)
            .getLong("settings_revision", 0L);

        // The inputs router stays in its default state unless configured.
        ComponentName router = new ComponentName(this, InputsRequestActivity.class);
        // COMPONENT_ENABLED_STATE_DEFAULT falls back to the manifest's own setting.
        PackageManager pm = getPackageManager();
        // Writing only on a difference avoids a needless component change on every start;
        // DONT_KILL_APP keeps this process running.
        int routerState = pm.getComponentEnabledSetting(router);
        int desiredRouterState = cfg.handleViewInputs
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        if (routerState != desiredRouterState) {
            pm.setComponentEnabledSetting(router, desiredRouterState,
                PackageManager.DONT_KILL_APP);
        }

        // Read by dispatchKeyEvent on every key.
        settingsKeycodes = cfg.settingsKeycodes;
        settingsKeyPanel = cfg.settingsKeyPanel;

        // Written before the layout manager, decorations and adapter below are built, since they
        // all take the column count.
        COLUMNS = cfg.columns;
        this.animations = cfg.animations;
        // Advanced effects need animations; with animations off they stay off whatever the config
        // says.
        this.advancedEffects = animations && cfg.advancedEffects;
        this.reducedMotion = cfg.reducedMotion;
        this.dockRow = cfg.dockRow;
        this.singleRow = cfg.singleRow;
        this.focusOvershoot = cfg.focusOvershoot;
        // Seasonal decoration runs until the configured end date.
        festival = cfg.festival;
        // The until date is inclusive: festive on that day, plain the day after. onResume repeats
        // this test and recreates when the answer changes.
        festive = !festival.name.isEmpty()
            && (festival.until == null
                || !LocalDate.now().isAfter(festival.until));
        liveTvPkg = cfg.liveTvPackage;
        // The stored minutes (default 2) go through ScreensaverIdle.minutes, which
        // restartIdleScreensaver applies again.
        screensaverMinutes = ScreensaverIdle.minutes(
            getSharedPreferences("launcher_settings", MODE_PRIVATE)
                .getInt("screensaver_minutes", 2));
        bootToLiveTv = cfg.bootToLiveTv;
        openOnStartChoice = cfg.openOnStartChoice;
        liveTvAction = cfg.liveTvAction;
        liveTvInputId = cfg.liveTvInputId;
        // Gates the library shortcut row in the tile menu and, with the button setting, the header
        // library button.
        appLibraryEnabled = cfg.appLibrary;
        // Both controls must be on for the library button to appear.
        libraryTopConfigured = cfg.libraryButton && cfg.appLibrary;
        // Gates the menu-key tile menu in dispatchKeyEvent.
        tileMenuEnabled = cfg.tileMenu;
        inputAction = cfg.inputAction;
        inputSources = cfg.inputSources;
        inputUriScheme = cfg.inputUriScheme;
        sourcePanelService = cfg.sourcePanelService;
        sourcePanelAction = cfg.sourcePanelAction;
        sourcePanelExtra = cfg.sourcePanelExtra;
        coocaaSources = cfg.coocaaSources;

        // root takes the configured colour behind everything else.
        root = findViewById(R.id.root);
        root.setBackgroundColor(cfg.backgroundColor);
        // Without this the decorView repaints opaque black on its own.
        getWindow().setBackgroundDrawable(null);
        sky = findViewById(R.id.sky);
        // The sky gets the configured intensity; onResume renders it only while the intensity is
        // not 0 and the view is visible.
        sky.setIntensity(cfg.skyIntensity);

        // Desktop mode 2 is the pond; it needs OpenGL ES 2.0 or later, which reqGlEsVersion
        // encodes in its upper 16 bits.
        if (DesktopMode.current(this) == 2) {
            ActivityManager fitness = getSystemService(ActivityManager.class);
            if (fitness != null && fitness.getDeviceConfigurationInfo()
                    .reqGlEsVersion >= 0x20000) {
                // The pond's count, speed, frame rate and resolution are all read from the
                // launcher settings preferences.
                SharedPreferences prefs = getSharedPreferences("launcher_settings", MODE_PRIVATE);
                int count = PondOption.COUNT.read(prefs);
                int speed = PondOption.SPEED.read(prefs);
                int fps = PondOption.FPS.read(prefs);
                int resolution = PondOption.RESOLUTION.read(prefs);
                // A failing pond is taken down for the wallpapers, and catches are counted in
                // "launcher_settings".
                pond = new PondSurface(this, count, speed, fps, resolution,
                    new MainActivityDeferredActions.TakePondDown(this, cfg),
                    new MainActivityCatchConsumer(this, prefs, 0)::accept);
                // Index 0 puts the pond surface under every other child of root.
                root.addView(pond, 0,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The pond replaces the sky behind the surface.
                sky.setVisibility(View.GONE);
            } else {
                // Without GL support the user is told, and the wallpapers are set up instead.
                Toast.makeText(this, R.string.pond_unavailable,
                    Toast.LENGTH_SHORT).show();
            }
        }
        // Exactly one of pond and the wallpaper pair exists; onResume, onPause, onDestroy and
        // onTrimMemory branch on that.
        if (pond == null) setUpWallpapers(cfg);

        glass = findViewById(R.id.glass);
        // Glass style from the config; the accent stays unset outside a festival.
        glass.setStyle(cfg.glassStyle);
        // A festival without its own accent uses the default amber, the same rule endReorder and
        // updateGreeting use.
        if (festive) {
            glass.setAccent(festival.accent == 0 ? 0xFFFFB23C
                : festival.accent);
        }

        ambient = findViewById(R.id.ambient);
        // With overlapping rendering off, alpha fades draw the view directly rather than through
        // an offscreen buffer.
        ambient.forceHasOverlappingRendering(false);
        // The ambient and per-app glows are off whenever a pond is shown.
        ambientGlow = pond == null && cfg.ambientGlow;
        appGlow = pond == null && cfg.appGlow;
        // GONE keeps the unused glow out of drawing; setAmbient may still set its background.
        if (!ambientGlow) ambient.setVisibility(View.GONE);
        heroName = findViewById(R.id.heroName);
        hero = findViewById(R.id.hero);
        hero.forceHasOverlappingRendering(false);
        heroMeta = findViewById(R.id.heroMeta);
        heroDots = findViewById(R.id.heroDots);
        heroArt  = findViewById(R.id.heroArt);
        // cinematicHome switches fillHero to the recents line and dots and enlarges the title
        // below.
        cinematic = cfg.cinematicHome;
        glowStyle = cfg.glowStyle;
        heroDotsShown = cfg.cinematicDots;
        cinematicWhiteFocus = cfg.cinematicWhiteFocus;
        // Percent to fraction: 40 becomes 0.4; a pond forces 0, which also hides the poster view
        // below.
        heroArtAlpha = pond == null ? cfg.cinematicArt / 100f : 0f;
        // The cinematic hero: larger title, hidden recents line until fillHero fills it, dots per
        // preference, and the poster only with a resting opacity above 0.
        if (cinematic) {
            // Bigger and tracked tighter.
            heroName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68f);
            heroName.setLetterSpacing(-0.025f);
            heroMeta.setVisibility(View.INVISIBLE);
            heroDots.setVisibility(heroDotsShown ? View.VISIBLE : View.GONE);
            heroArt.setVisibility(heroArtAlpha > 0f ? View.VISIBLE : View.GONE);
            heroArt.forceHasOverlappingRendering(false);
            // A scrim of 0 leaves the view without a background.
            if (cfg.cinematicScrim > 0) {
                // A small 480x270 texture, stretched over the screen: a
                // horizontal fade behind the title and a vertical fade
                // toward the bottom.
                View sh = findViewById(R.id.heroScrim);
                // 480×270 is the 16:9 screen shape at a small size; FILL gravity stretches it,
                // keeping the bitmap small.
                Bitmap tex = Bitmap.createBitmap(480, 270,
                    Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(tex);
                boolean mirror = getResources().getBoolean(R.bool.rtl_menu_bar);
                Paint p = new Paint();
                // Mirrored along with the menu bar.
                p.setShader(new LinearGradient(
                    mirror ? 480 : 0, 0, mirror ? 0 : 480, 0,
                    new int[] { 0xD1060406, 0x59060406, 0x00060406 },
                    new float[] { 0f, 0.42f, 0.70f },
                    Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, 480, 270, p);
                p.setShader(new LinearGradient(0, 0, 0, 270,
                    new int[] { 0x00060406, 0x00060406, 0xDB060406, 0xFF060406 },
                    new float[] { 0f, 0.28f, 0.58f, 0.76f },
                    Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, 480, 270, p);
                BitmapDrawable fade = new BitmapDrawable(getResources(), tex);
                // FILL stretches the texture over the whole view.
                fade.setGravity(Gravity.FILL);
                // Percent to 0–255 alpha: 60 gives 153.
                fade.setAlpha(cfg.cinematicScrim * 255 / 100);
                sh.setBackground(fade);
                sh.setVisibility(View.VISIBLE);
            }
        }
        // With the dock title off, the hero is gone for good; the hero code still runs but draws
        // nothing.
        if (!cfg.dockTitle) hero.setVisibility(View.GONE);
        greeting     = findViewById(R.id.greeting);
        clockBlock  = findViewById(R.id.leftBlock);
        // The greeting's layout colour, kept so updateGreeting can restore it after a festive
        // tint.
        greetingColor = greeting.getCurrentTextColor();
        if (!cfg.showGreeting) greeting.setVisibility(View.GONE);
        // White header: date text and clock divider switch to opaque white.
        if (cfg.headerWhite) {
            ((TextView) findViewById(R.id.date)).setTextColor(0xFFFFFFFF);
            findViewById(R.id.clockDivider).setBackgroundColor(0xFFFFFFFF);
        }

        // With the menu bar mirrored, the clock follows the end of its block.
        if (getResources().getBoolean(R.bool.rtl_menu_bar)) {
            // On a mirrored menu bar the clock is shifted by the space to its parent's end.
            View clockText = findViewById(R.id.clock);
            View clockParent = (View) clockText.getParent();
            // Recomputed on both the clock's and its parent's layout changes, since either can
            // change that space.
            View.OnLayoutChangeListener layout = (v, l, t, r, bottom, ol, ot, or, ob) ->
                clockText.setTranslationX(clockParent.getWidth() - clockText.getRight());
            clockText.addOnLayoutChangeListener(layout);
            clockParent.addOnLayoutChangeListener(layout);
        }

        // btnWifi is needed early: updateWifiLabel and addTopBarApps read it.
        btnWifi   = findViewById(R.id.btnWifi);
        shamsiDate = findViewById(R.id.shamsiDate);
        stats      = findViewById(R.id.stats);
        // The race calendar from the config; updateRace picks the current weekend from it on each
        // resume.
        raceCalendar = cfg.raceCalendar;
        racePanel = findViewById(R.id.racePanel);
        raceKicker = findViewById(R.id.raceKicker);
        raceHeadline = findViewById(R.id.raceHeadline);
        raceSessions = findViewById(R.id.raceSessions);
        showStats  = cfg.showStats;
        // With this on, showInputs lists only connected inputs and puts the rest behind a "more
        // inputs" row.
        inputsConnectedOnly = cfg.inputsConnectedOnly;
        shamsi     = cfg.shamsiDate;
        lunarDate  = findViewById(R.id.lunarDate);
        lunar      = cfg.lunarDate;
        // Without a configured offset the lunar date follows the locale:
        // Korean 9, Vietnamese 7, otherwise 8.
        {
            Locale here = Locale.getDefault();
            // A negative configured offset means "not set", so the locale picks one.
            int fix = cfg.lunarUtcOffset;
            if (fix < 0) {
                String gl = here.getLanguage();
                fix = gl.equals("ko") ? 9
                    : gl.equals("vi") ? 7 : 8;
            }
            lunarOffset = fix;
        }
        if (lunar) lunarDate.setVisibility(View.VISIBLE);
        // An empty name gives the plain greeting without a name.
        greetingName = cfg.greetingName;
        // Runs before the date wrapper is looked up again below, so that lookup finds the moved
        // view.
        if (cfg.dateBelowClock) moveDateBelowClock();
        // The Solar Hijri line shrinks the date and lunar texts to 11 sp and adds 4 dp above the
        // date.
        if (shamsi) {
            shamsiDate.setVisibility(View.VISIBLE);
            TextView date = findViewById(R.id.date);
            date.setTextSize(11f);
            lunarDate.setTextSize(11f);
            date.setPadding(0, (int) (density * 4f), 0, 0);
        }
        ((View) findViewById(R.id.date).getParent())
            .setVisibility(View.GONE);
        findViewById(R.id.clockDivider).setVisibility(View.GONE);

        // The configured VPN app; onVpnChanged may replace it at runtime.
        vpnApp = cfg.vpnApp;
        // The VPN pill is turned off when the top menu is used.
        vpnPill = cfg.vpnPill && !cfg.topMenu;
        btnVpn = findViewById(R.id.btnVpn);

        moduleCards = cfg.moduleCards;

        // A mutable copy, so later changes don't touch the config's set.
        hiddenApps = new HashSet(cfg.hiddenApps);

        grid = findViewById(R.id.grid);
        // Read before the layout manager is built, which mirrors the grid.
        rtlAppGrid = getResources().getBoolean(R.bool.rtl_app_grid);
        // A single row is one horizontal span; otherwise COLUMNS spans scrolling vertically.
        grid.setLayoutManager(new GridLayoutManager(
            this, singleRow ? 1 : COLUMNS, singleRow ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL,
            false) {
            // Overriding the layout direction mirrors the grid alone, whatever the activity's own
            // direction is.
            @Override public int getLayoutDirection() {
                return rtlAppGrid ? View.LAYOUT_DIRECTION_RTL : super.getLayoutDirection();
            }
        });
        // Non-app items span the whole row.
        ((GridLayoutManager) grid.getLayoutManager()).setSpanSizeLookup(
            new GridLayoutManager.SpanSizeLookup() {
            // App tiles take one span; every other item (library, section rows) spans the whole
            // row, e.g. all 4 spans with COLUMNS 4.
            @Override public int getSpanSize(int position) {
                // The adapter is set further down, so a lookup before that treats positions as
                // apps.
                int type = adapter == null
                    ? AppAdapter.VIEW_APP : adapter.getItemViewType(position);
                return type == AppAdapter.VIEW_APP
                    ? 1 : ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
            }
        });
        // Fixed size lets the grid skip relayout of itself when only its items change.
        grid.setHasFixedSize(true);
        // The home grid runs without an item animator.
        grid.setItemAnimator(null);
        grid.addOnChildAttachStateChangeListener(
            new RecyclerView.OnChildAttachStateChangeListener() {
                // A tile scrolled in during a move or dock edit takes the dimming of its position.
                @Override public void onChildViewAttachedToWindow(View v) {
                    v.setAlpha(tileAlpha(grid.getChildAdapterPosition(v)));
                }
                @Override public void onChildViewDetachedFromWindow(View v) { }
            });
        // The dock decoration gets the column count and every dock style option from the config.
        if (dockRow) grid.addItemDecoration(new DockDecoration(COLUMNS, density, cinematic,
            cfg.alwaysShowNames, cfg.dockOpacity, cfg.dockGlass, cfg.dockEvenPadding, cfg.dockBand,
            singleRow, cfg.dockBandAll));
        // The top fade decoration is drawn into its own hardware layer on the grid.
        if (cfg.fadeRows) {
            TopFade fade = new TopFade(density * 48);
            // The fade is drawn into its own hardware layer.
            grid.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            grid.addItemDecoration(fade);
        }

        if (animations && !reducedMotion) {
            // Staggered entrance of the tiles.
            Animation enter = AnimationUtils.loadAnimation(this, R.anim.tile_enter);
            // Each tile's entrance is delayed by 6 % of the animation's length times its index.
            grid.setLayoutAnimation(new LayoutAnimationController(enter, 0.06f));
        }

        // Built after COLUMNS is set and given the config for its options.
        adapter = new AppAdapter(this, this, COLUMNS, cfg);
        dockApps = cfg.dockApps;
        // fillDock on means the dock is filled from the grid, so no placeholders and no docked
        // count are kept.
        fillDockLeavesSlots = !cfg.fillDock;

        // A missing file reads as empty text, which leaves order null.
        File orderFile = new File(getFilesDir(), "order.txt");
        Order order = null;
        try {
            // Read failures are logged and the saved order is ignored.
            String text = Lunar.text(orderFile);
            if (!text.isEmpty()) order = Order.decode(text);
        } catch (Exception e) {
            Log.w("DaldaNo.Order", "Cannot read owner order", e);
            order = null;
        }
        // A saved order only counts while the dock it was saved with is unchanged.
        HashMap<String, Integer> savedRanks = new HashMap<>();
        int savedDocked = -1;
        // Example: order saved with dock "a,b" while dockApps is now "a,b,c" → no ranks and
        // savedDocked −1, so reloadTiles takes the dock from favourites.
        if (order != null && order.dock.equals(String.join(",", dockApps))) {
            for (int i = 0; i < order.keys.size(); i++) {
                savedRanks.put((String) order.keys.get(i), i);
            }
            savedDocked = order.docked;
        }
        // The adapter's comparator and reloadTiles' docked count both read these.
        adapter.savedRanks = savedRanks;
        adapter.savedDocked = savedDocked;
        // The adapter is attached after its saved ranks are set, so the first layout already uses
        // them.
        grid.setAdapter(adapter);
        final int blocks = cfg.rowsBelowDock;
        // Rows below the dock are configured through this listener.
        grid.addOnLayoutChangeListener(new GridLayoutListener(this, blocks, cfg));

        // Shows the grid's scrollbar only while it scrolls.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // One runnable instance, so removeCallbacks can find the earlier post.
            private final Runnable hide = () -> grid.setVerticalScrollBarEnabled(false);
            @Override public void onScrolled(RecyclerView v, int dx, int dy) {
                if (!grid.isVerticalScrollBarEnabled()) grid.setVerticalScrollBarEnabled(true);
                // Each scroll event pushes the hiding back, so the scrollbar goes 800 ms after the
                // last one.
                handler.removeCallbacks(hide);
                handler.postDelayed(hide, 800);
            }
        });

        // The glass follows the grid's scroll; the springs work in positions without that shift.
        grid.addOnScrollListener(new HighlightScrollListener(this, 0));
        // Springs drive the glass's x and y through ScrollShiftedTranslation, which adds the
        // pending scroll shift, so onTileFocused targets positions without it.
        springX = new SpringAnimation(glass, new ScrollShiftedTranslation(this, 0));
        springY = new SpringAnimation(glass, new ScrollShiftedTranslation(this, 1));
        // Both axes get the same spring.
        for (SpringAnimation anim : new SpringAnimation[] { springX, springY }) {
            if (reducedMotion) {
                // A stiff, critically damped jump.
                SpringForce snap = new SpringForce();
                // Reduced motion: stiffness 15000 without bounce nearly jumps; a 2 px minimum
                // visible change ends the motion sooner.
                snap.setStiffness(15000f);
                snap.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.setSpring(snap);
                anim.setMinimumVisibleChange(2f);
            } else if (!focusOvershoot) {
                // Critically damped: settles without bouncing back.
                SpringForce settle = new SpringForce();
                // Without overshoot: no bounce, 440 stiffness, or 520 with advanced effects.
                settle.setStiffness(advancedEffects ? 520f : 440f);
                settle.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.setSpring(settle);
            } else {
                // Softer spring that overshoots the target a little.
                SpringForce spring = new SpringForce();
                // Overshoot: damping below 1 lets the glass pass the target and settle back, more
                // with 0.58 than with the 0.76 of advanced effects.
                spring.setStiffness(advancedEffects ? 320f : 260f);
                spring.setDampingRatio(advancedEffects ? 0.76f : 0.58f);
                anim.setSpring(spring);
            }
        }

        btnInputs  = findViewById(R.id.btnInputs);
        View btnSettings = findViewById(R.id.btnSettings);

        // Header buttons call back into this activity through small listener classes.
        btnInputs.setOnClickListener(new MainActivityInputMenuClicks.OpenInputs(this));
        // Wi-Fi settings, or the VPN app while no VPN pill offers it.
        btnWifi.setOnClickListener(new MainActivityInputMenuClicks.OpenVpnSettings(this));
        // The VPN pill has its own click listener.
        btnVpn.setOnClickListener(new MainActivityInputMenuClicks.VpnPill(this));
        // A long press on the Wi-Fi pill goes to its own listener.
        btnWifi.setOnLongClickListener(new MainActivityLongClick(this, 1));

        // The assignment stores the flag and also decides whether the settings button shows the
        // launcher settings title and icon.
        if (launcherSettingsButton = cfg.launcherSettingsButton) {
            TextView launcherSettings = (TextView) btnSettings;
            launcherSettings.setText(DesktopMode.settingsTitle(this));
            launcherSettings.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_home_settings_pill, 0, 0, 0);
        }
        // The settings button's click listener; the top menu and compact header blocks below
        // replace it.
        btnSettings.setOnClickListener(new MainActivityInputMenuClicks.OpenLauncherSettings(this));
        btnReorder = findViewById(R.id.btnReorder);
        // The reorder button toggles a session; its visibility comes from the config.
        btnReorder.setOnClickListener(new MainActivityInputMenuClicks.ToggleReorder(this));
        btnReorder.setVisibility(cfg.reorderButton ? View.VISIBLE : View.GONE);
        // Hidden by config here; the compact header block below shows it again.
        if (!cfg.showNetworkPill) btnWifi.setVisibility(View.GONE);
        // The inputs menu row in the settings menu follows the pill setting; the top menu then
        // hides the pill itself.
        showInputsPill = cfg.showInputsPill;
        showInputsMenuRow = showInputsPill;
        btnLibraryTop = findViewById(R.id.btnLibraryTop);
        btnLibraryTop.setContentDescription(getString(R.string.more_apps));
        btnLibraryTop.setOnClickListener(new MainActivityInputMenuClicks.OpenAppLibrary(this));
        // Shown only when configured and when tiles overflowed past the grid limit; reloadTiles
        // updates it after each rebuild.
        btnLibraryTop.setVisibility(libraryTopConfigured && !adapter.overflowItems.isEmpty()
            ? View.VISIBLE : View.GONE);
        // Needs btnWifi and btnVpn, since the pinned buttons are inserted before one of them.
        addTopBarApps(cfg.topBarApps, cfg.launchActions);
        iconOnlyButtons = cfg.iconOnlyButtons;

        topMenu = cfg.topMenu;
        // A configured label width keeps the Wi-Fi label, so only a width of 0 or less makes the
        // pill icon only.
        wifiIconOnly = cfg.iconOnlyButtons
                && cfg.wifiLabelWidth <= 0;

        // Status colours: online always gets its tint; the offline and no-internet tints exist
        // only with warnings.
        if (cfg.wifiStatusColor) {
            // The layout's own tint, the fallback updateWifiLabel uses when a state has no tint.
            wifiPlainTint          = btnWifi.getCompoundDrawableTintList();
            // updateWifiLabel applies tints only when this is set.
            wifiOnlineTint         = getColorStateList(R.color.pill_icon_online);
            if (cfg.wifiStatusWarnings) {
                wifiNoInternetTint = getColorStateList(R.color.pill_icon_no_internet);
                wifiOfflineTint    = getColorStateList(R.color.pill_icon_offline);
            }
        }

        if (topMenu) {
            // Inputs and Wi-Fi leave the header; Settings stays.
            showInputsPill = false;
            btnInputs.setVisibility(View.GONE);
            btnWifi.setVisibility(View.GONE);
            // With the top menu, the settings button shows the settings label and gear icon before
            // being made icon only.
            TextView gear = (TextView) btnSettings;
            gear.setText(R.string.settings);
            gear.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_settings, 0, 0, 0);
            // The iconOnlyButtons block below strips this button too, so it is stripped here only
            // when that block won't run; a second strip would copy the already empty text into the
            // content description.
            if (!iconOnlyButtons) makeIconOnly(gear);
            // The hidden Inputs and Wi-Fi pills live on as rows of the settings menu.
            btnSettings.setOnClickListener(new MainActivityInputMenuClicks.ShowSettingsMenu(this));
            // The button row is aligned with the top of the left block and centred vertically.
            LinearLayout topButtons = findViewById(R.id.topButtons);
            RelativeLayout.LayoutParams tblp =
                    (RelativeLayout.LayoutParams) topButtons.getLayoutParams();
            // Aligning to the top of the left block replaces the bottom alignment, so the bottom
            // margin is cleared.
            tblp.addRule(RelativeLayout.ALIGN_TOP, R.id.leftBlock);
            tblp.bottomMargin = 0;
            topButtons.setLayoutParams(tblp);
            topButtons.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (iconOnlyButtons) {
            // A configured label width caps the Wi-Fi pill instead of
            // stripping its label.
            if (cfg.wifiLabelWidth > 0) {
                // A label width caps the pill in dp: 120 gives 240 px at density 2.
                btnWifi.setMaxWidth(Math.round(
                        cfg.wifiLabelWidth * density));
            } else {
                makeIconOnly(btnWifi);
            }
            // The settings button becomes icon only in both cases.
            makeIconOnly((TextView) btnSettings);
        }

        // A resource flag, so it can differ per screen configuration rather than per user setting.
        compactHeaderIcons = getResources().getBoolean(R.bool.compact_header_icons);
        if (compactHeaderIcons) {
            // The compact header always shows the Wi-Fi state as a drawn icon with the state in
            // its description.
            wifiIconOnly = true;
            // The greeting moves to the header's end; the buttons line up
            // beside it as round icons.
            ViewGroup oldGreetingParent = (ViewGroup) greeting.getParent();
            oldGreetingParent.removeView(greeting);
            // The greeting moves from its old parent into the same RelativeLayout as the button
            // row, so the row can be placed relative to it.
            RelativeLayout screenRoot = (RelativeLayout) findViewById(R.id.topButtons).getParent();
            RelativeLayout.LayoutParams greetingLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Greeting at the end, its bottom on the left block's bottom, 6 dp up and 4 dp into
            // the end margin.
            greetingLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            greetingLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.leftBlock);
            greetingLp.bottomMargin = Math.round(density * 6);
            greetingLp.rightMargin = Math.round(density * -4);
            screenRoot.addView(greeting, greetingLp);
            greeting.setVisibility(View.VISIBLE);
            // The row's old alignment rules are removed before it is placed to the greeting's
            // start, sharing its bottom.
            RelativeLayout.LayoutParams pillLp = (RelativeLayout.LayoutParams)
                findViewById(R.id.topButtons).getLayoutParams();
            pillLp.removeRule(RelativeLayout.ALIGN_BOTTOM);
            pillLp.removeRule(RelativeLayout.ALIGN_TOP);
            pillLp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            // 16 dp end margin between the buttons and the greeting.
            pillLp.addRule(RelativeLayout.START_OF, R.id.greeting);
            pillLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.greeting);
            pillLp.topMargin = 0;
            pillLp.setMarginEnd(Math.round(density * 16));
            findViewById(R.id.topButtons).setLayoutParams(pillLp);
            // The inputs button draws an animated signal; updateInputsButton starts and stops it.
            inputSignal = new InputSignalDrawable(this, density);
            ((TextView) btnInputs).setCompoundDrawablesRelativeWithIntrinsicBounds(
                inputSignal, null, null, null);
            btnWifi.setVisibility(View.VISIBLE);
            TextView[] totalParameter = { (TextView) btnInputs, btnWifi, (TextView) btnSettings };
            // Inputs, Wi-Fi and settings become round white icons on a shared background without
            // the default focus highlight.
            for (TextView item : totalParameter) {
                makeIconOnly(item);
                // The round background shows focus, so the default highlight is turned off.
                item.setDefaultFocusHighlightEnabled(false);
                item.setBackgroundResource(R.drawable.header_icon_bg);
                item.setCompoundDrawableTintList(
                    ColorStateList.valueOf(0xFFFFFFFF));
                // Padding of half of 23.8 dp on each side: round(23.8) = 24 px per side at density
                // 2.
                int clear = Math.round(density * 23.8f / 2f);
                item.setPaddingRelative(clear, 0, clear, 0);
            }
            ((TextView) btnSettings)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_controls, 0, 0, 0);
            // Realigned whenever the screen, the greeting or the row lays out, since any of them
            // moves the centre line.
            screenRoot.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    alignCompactHeaderIcons());
            greeting.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    alignCompactHeaderIcons());
            findViewById(R.id.topButtons).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    alignCompactHeaderIcons());
            // In the compact header the settings button opens the control center.
            btnSettings.setContentDescription(
                getString(R.string.desktop_control_center));
            btnSettings.setOnClickListener(v -> openControlCenter());
        }

        // The inputs pill can be made icon only by itself.
        if (cfg.iconOnlyInputs) makeIconOnly((TextView) btnInputs);

        // Pond buttons are created in this order; positionPondButtons places them before the
        // inputs button.
        if (pond != null) {
            addPondButton(R.string.pond_feed_short, R.drawable.ic_pond_feed,
                this::feedPond);
            addPondButton(R.string.pond_fish_short, R.drawable.ic_pond_hook,
                this::confirmFishing);
            addPondButton(R.string.pond_achievements, R.drawable.ic_pond_award,
                this::showPondAchievements);
            // Places them now; updateInputsButton calls it again when the anchor's visibility
            // changes.
            positionPondButtons();
        }

        // A long press on settings goes to its own listener in every header mode.
        btnSettings.setOnLongClickListener(new MainActivityLongClick(this, 0));

        // Left and right move along the header bar; a mirrored bar swaps them.
        boolean rtlBar = getResources().getBoolean(R.bool.rtl_menu_bar);
        View.OnKeyListener barKeys = (v, keyCode, event) -> {
            // Only down events move focus; up events and other keys get default handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int direction;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                direction = rtlBar ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                direction = rtlBar ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            } else {
                return false;
            }
            // focusSearch finds the neighbour in the swapped direction; if none takes focus, false
            // lets default handling continue.
            View next = v.focusSearch(direction);
            return next != null && next.requestFocus();
        };
        // Every header button, including the pinned apps and the pond buttons, moves the same way.
        btnInputs.setOnKeyListener(barKeys);
        btnWifi.setOnKeyListener(barKeys);
        btnVpn.setOnKeyListener(barKeys);
        btnSettings.setOnKeyListener(barKeys);
        btnReorder.setOnKeyListener(barKeys);
        btnLibraryTop.setOnKeyListener(barKeys);
        for (View button : topAppButtons) button.setOnKeyListener(barKeys);
        for (View button : pondButtons) button.setOnKeyListener(barKeys);
        // Advanced effects give every header button the tile focus listener.
        if (advancedEffects) {
            ArrayList<View> tiles = new ArrayList<>(Arrays.asList(btnInputs, btnWifi, btnVpn,
                    btnReorder, btnLibraryTop, btnSettings));
            tiles.addAll(topAppButtons);
            for (View tile : tiles) {
                // Set before applyFestiveSkin below, which chains these into the bell's and
                // marigold's listeners rather than replacing them.
                tile.setOnFocusChangeListener(new TileFocusListener(this, 1));
            }
        }
        if (festive) applyFestiveSkin((TextView) btnSettings, (TextView) btnInputs);

        // One global listener moves the glass to whatever view gains focus.
        View decor = getWindow().getDecorView();
        // A single instance serves every focus change.
        MainActivityFocusChangeListener glassFollows = new MainActivityFocusChangeListener(this);
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(
            (oldFocus, newFocus) -> {
                // A null new focus (focus leaving the window) leaves the glass where it was.
                if (newFocus == null) return;
                glassFollows.onGlobalFocusChanged(oldFocus, newFocus);
            });

        // Add, remove and change of packages, matched on the "package" data scheme these
        // broadcasts carry.
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        // The time filter now covers clock and time zone changes.
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // From Android 13 a receiver for non-system broadcasts must be flagged; not exported keeps
        // other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, packageFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageReceiver, packageFilter);
        }
        // The TV input and network callbacks below stay registered until onDestroy.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        TvInputManager tvInputManager =
                (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        if (tvInputManager != null) {
            // Input callbacks are delivered on the main-thread handler.
            tvInputManager.registerCallback(inputCallback, handler);
        }
        if (cm != null) {
            // The default-network callback follows the active network for the Wi-Fi pill.
            cm.registerDefaultNetworkCallback(networkCallback);
            // Network requests include NOT_VPN by default; removing it lets this request match VPN
            // networks.
            cm.registerNetworkCallback(
                new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                vpnCallback);
        }

        // Only on a fresh start (no saved state) and with the child lock open: a settings request
        // wins, and an inputs request is handled only otherwise.
        if (b == null && !ChildLock.locked(this)
                && !openLauncherSettingsIfAsked(getIntent())) {
            openInputsIfAsked(getIntent());
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        unregisterReceiver(packageReceiver);
        // The pond surface is removed from the tree.
        if (pond != null) root.removeView(pond);
        // Without a pond, the local and remote wallpapers are both shut down for good.
        if (wallpaperPlayer != null) {
            wallpaperPlayer.active = false;
            wallpaperPlayer.closed = true;
            // shutdownNow interrupts work still queued on the decoder.
            wallpaperPlayer.decoder.shutdownNow();
            RemoteWallpaper rw = remoteWallpaper;
            rw.active = false;
            rw.generation++; // invalidates in-flight remote work
            rw.main.removeCallbacks(rw.tick);
            rw.finishTransition();
            // An open download is disconnected so its worker doesn't wait on it.
            HttpURLConnection connection = rw.connection;
            if (connection != null) connection.disconnect();
            rw.closed = true;
            rw.worker.shutdownNow();
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        TvInputManager im = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        // The input and network callbacks registered in onCreate are removed.
        if (im != null) im.unregisterCallback(inputCallback);
        if (cm != null) {
            cm.unregisterNetworkCallback(networkCallback);
            cm.unregisterNetworkCallback(vpnCallback);
        }
    }


    public final void onLibraryRequested() {
        // A library already open is closed before a new one is made.
        if (appLibrary != null) appLibrary.close();
        if (openPopup != null) openPopup.dismiss(); // the library replaces any open dropdown
        libraryFocusPending = libraryFromTopBar = libraryFromVpnPill = false;
        // Closing runs MainActivityRunner 12: appLibrary is reset and focus goes back.
        appLibrary = new AppLibraryDialog(this, animations, reducedMotion,
                new MatchPredicate(adapter, 2), this::open, this::onVpnChanged,
                new MainActivityRunner(this, 12));
        // The library's popup counts as the open popup, so the menu key and screensaver stay away
        // while it shows.
        openPopup = appLibrary.popup;
        // Starts loading the library's contents.
        appLibrary.load(true);
    }


    /** An app opened from the library that the VPN pill opened becomes the VPN app for the pill. */
    public final void onVpnChanged(String pkg) {
        // The pill state is redrawn with the new app.
        vpnApp = pkg;
        updateWifiLabel();
    }


    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // HOME never lifts the child lock: the lock is shown and the intent ignored.
        if (childLock.showIfLocked()) return; // locked: HOME can't lift it
        if (openLauncherSettingsIfAsked(intent)) return; // opening settings isn't going home
        if (openInputsIfAsked(intent)) return;
        // A plain HOME press: scroll to the start and remember the first tile.
        if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME)) {
            grid.scrollToPosition(0);
            // The key of tile 0, or null with no items, so a later rebuild refocuses the same
            // tile.
            lastFocused = 0; lastFocusedKey = adapter.getItemCount() > 0 ? adapter.keyAt(0) : null;
            // Another activity still covers us: let onResume refocus once we show again.
            if (stopped) {
                tileRefresh.refocus = true;
            } else {
                // Posted so the scroll is laid out before the runner acts.
                grid.post(new MainActivityRunner(this, 4));
            }
        }
    }


    @Override
    public final void onPause() {
        super.onPause();
        // The lock dialog goes away with the activity; onResume shows it again if still locked.
        childLock.dismiss();
        if (headerResumed) { // unregister only what onResume registered
            unregisterReceiver(signalReceiver);
        }
        headerResumed = false;
        // A stopped signal animation is reset to phase 0 and redrawn as one steady frame.
        if (inputSignal != null) { inputSignal.animator.cancel(); inputSignal.phase = 0f; inputSignal.invalidateSelf(); }
        // The idle countdown stops while paused.
        root.removeCallbacks(showIdleScreensaver);
        screensaverIdle.active = false;
        // Leaving the screen ends any reorder and saves its order.
        endReorder();
        // The pond is paused alongside the activity.
        if (pond != null) pond.onPause();
        // The wallpapers stop, and any remote work in flight is cut off.
        if (wallpaperPlayer != null) {
            wallpaperPlayer.active = false;
            RemoteWallpaper rw = remoteWallpaper;
            rw.active = false;
            rw.generation++; // invalidates in-flight remote work
            rw.main.removeCallbacks(rw.tick);
            rw.finishTransition();
            HttpURLConnection connection = rw.connection;
            if (connection != null) connection.disconnect();
        }
        // The ambient colour animation and every hero fade are canceled.
        stopAmbientAnimation();
        hero.animate().cancel(); ambient.animate().cancel(); heroArt.animate().cancel();
        handler.removeCallbacks(minuteTick); // minute ticks stop until we resume
        // The stats thread stops until the next resume starts a new one.
        if (statsThread != null) {
            // Its queue is cleared before quitting so no sample runs afterwards.
            statsBg.removeCallbacksAndMessages(null);
            statsThread.quit();
            statsThread = null;
            statsBg = null;
            if (!showStats) stats.setVisibility(View.GONE);
        }
        // The diya animation stops; onResume starts it again.
        if (diya != null) diya.stop();
        cancelPendingFocusScroll();
        // The card prompt, library and any popup are closed, so none is left open over the next
        // activity.
        if (cardPrompt != null) cardPrompt.dismiss();
        if (appLibrary != null) appLibrary.close();
        if (openPopup != null) openPopup.dismiss();
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Child lock: re-show whenever we're the foreground activity.
        boolean locked = childLock.showIfLocked();
        // The cloud check and update run only with the child lock open.
        if (!locked) {
            // When the cloud setup is required, its settings screen opens in check mode instead of
            // an update.
            if (TvCloud.required(this)) {
                startActivity(new Intent(this, CloudSettingsActivity.class).putExtra("check", true));
            } else {
                // Example: a success 20 h ago → no update; a success 30 h ago but an attempt 2 min
                // ago → none; an attempt 6 min ago → update.
                long now = System.currentTimeMillis();
                // At most one update a day after a success, and no retry within 5 minutes of an attempt.
                if (now - getSharedPreferences("daldano-cloud", MODE_PRIVATE).getLong("updateSuccess", 0L) >= 86400000L
                        && now - getSharedPreferences("daldano-cloud", MODE_PRIVATE).getLong("updateAttempt", 0L) >= 300000L) {
                    // Stamp the attempt before the work runs so rapid resumes don't start it twice.
                    getSharedPreferences("daldano-cloud", MODE_PRIVATE).edit().putLong("updateAttempt", now).apply();
                    // The update runs on TvCloud's IO executor.
                    TvCloud.IO.execute(new CloudTask(this, 0));
                }
            }
        }
        // Desktop changed while we were away → rebuild. Observing first turns a theme written
        // meanwhile (config.json, theme_revision) into a new revision.
        try { Lunar.observed(this); } catch (Exception ignored) { }
        // The revision is read after observing, so it includes any change observing recorded.
        int revision = Lunar.revision(this);
        // A change since the last resume rebuilds the activity; nothing else in onResume runs.
        if (desktopRevision >= 0 && revision != desktopRevision) {
            desktopRevision = revision; recreate(); return;
        }
        // The first resume only records the revision.
        desktopRevision = revision;
        // Festive boundary crossed while we were away → rebuild as festive or plain.
        LocalDate today = LocalDate.now();
        // Same test as in onCreate, with today's date.
        boolean festiveNow = !festival.name.isEmpty() && (festival.until == null || !today.isAfter(festival.until));
        if (festive != festiveNow) { recreate(); return; }
        // Launcher settings changed while this activity stayed warm → rebuild.
        if (settingsRevision != getSharedPreferences("launcher_settings", MODE_PRIVATE).getLong("settings_revision", 0L)) {
            recreate(); return;
        }
        // Set only after the recreate checks, so onPause unregisters the signal receiver only when
        // this resume registered it.
        headerResumed = true;
        // A copy that never returned can't block the screensaver after a resume.
        screensaverOpening = false;
        // Signal strength changes update the Wi-Fi icon while resumed.
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(signalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(signalReceiver, filter);
        // Also needs window focus, so the countdown may start only later, from
        // onWindowFocusChanged.
        restartIdleScreensaver();
        // Card prompts may show again after a resume.
        promptsPaused = false;
        // onTrimMemory detaches the adapter; it is attached again here.
        if (grid.getAdapter() == null) grid.setAdapter(adapter);
        // Packages changed since the sequence of the last rebuild; null means no changes on
        // record.
        ChangedPackages changed = getPackageManager().getChangedPackages(packageSequence);
        // A non-empty list of changed names is enough to rebuild.
        boolean packagesChanged = changed != null && !changed.getPackageNames().isEmpty();
        // Both flags are read and cleared before reloading, so the reload sees them as handled.
        boolean reload = tileRefresh.stale || packagesChanged;
        boolean refocus = tileRefresh.refocus;
        // Cleared together with refocus, whether or not a reload follows.
        tileRefresh.stale = false;
        tileRefresh.refocus = false;
        // A full rebuild with an entrance animation when stale or packages changed; otherwise only
        // focus is restored if asked for.
        if (reload) {
            tilesReady = false; reloadApps(true, true, true); // installed set may have changed
        } else if (refocus) {
            tilesReady = false; reloadApps(true, false, false);
        }
        if (!locked) {
            // The open-on-start package is read only when that option is on; an empty string means
            // none.
            String onStartPkg = openOnStartChoice
                    ? getSharedPreferences("launcher_settings", MODE_PRIVATE).getString("open_on_start", "") : "";
            // At most one of the two targets is used: Live TV when boot-to-Live-TV is on, the
            // chosen package otherwise.
            if (bootToLiveTv || !onStartPkg.isEmpty()) {
                // Once per boot: remember the boot counter before opening so a restart can't fire it again.
                int boot = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                // The "boot" preferences keep the boot count of the last autoplay.
                SharedPreferences prefs = getSharedPreferences("boot", MODE_PRIVATE);
                // The target must be set and not this launcher itself.
                String target = bootToLiveTv ? liveTvPkg : onStartPkg;
                // The boot count is written synchronously with commit(), and its success is part
                // of the test, so a failed write never autoplays. Example: boot 17 with 16 stored
                // → 17 is written and the app opens; a later resume in boot 17 finds 17 and
                // doesn't. A count of −1 (none available) never autoplays.
                boolean autoplay = target != null && !target.isEmpty() && !target.equals(getPackageName())
                        && boot >= 0 && boot != prefs.getInt("live_tv_boot", -1)
                        && prefs.edit().putInt("live_tv_boot", boot).commit();
                // Autoplay opens the target and skips the rest of the resume work.
                if (autoplay) {
                    Intent play;
                    // Live TV uses the same resolution as the header, and the chosen package its
                    // TV launch entry or else its plain one.
                    if (bootToLiveTv) {
                        play = liveTvIntent();
                    } else {
                        PackageManager pm = getPackageManager();
                        play = pm.getLeanbackLaunchIntentForPackage(onStartPkg);
                        if (play == null) play = pm.getLaunchIntentForPackage(onStartPkg);
                    }
                    // Nothing to open leaves the home screen in place.
                    if (play != null) { open(play); return; }
                }
            }
        }
        // Greeting and race panel are refreshed on each resume.
        updateGreeting();
        updateRace();
        // After the first resume, the pills refresh in a pre-draw listener.
        if (pillsShown) {
            // invalidate makes sure a draw, and so the listener, happens.
            root.getViewTreeObserver().addOnPreDrawListener(new LabelRefreshListener(this));
            root.invalidate();
        } else {
            // The first resume updates the pills directly.
            updateWifiLabel(); updateInputsButton(); pillsShown = true; // first resume
        }
        // Stats start only when shown and not already running.
        if (showStats && statsThread == null) {
            stats.setVisibility(View.VISIBLE);
            // Counters reset, so the first sample only stores a baseline.
            cpuTotalPrev = -1L;
            idlePrev = -1L;
            procStatDead = false;
            (statsThread = new HandlerThread("stats")).start();
            // The sampler gets its own handler so it can post later samples.
            Handler bg = new Handler(statsThread.getLooper());
            statsBg = bg;
            // The first sample runs on the stats thread.
            bg.post(() -> sampleStats(bg));
        }
        // The sky renders only when it has an intensity and is visible (a pond hides it).
        if (sky.intensity != 0 && sky.getVisibility() == View.VISIBLE) sky.render(false);
        // With a pond the wallpapers don't exist, and without one they do, so exactly one side
        // resumes.
        if (pond != null) {
            pond.onResume();
        } else {
            // Active again, then redraws and restarts the remote wallpaper.
            wallpaperPlayer.active = true;
            wallpaperPlayer.update();
            remoteWallpaper.start();
        }
        // The first minute tick comes 60 s after resume; onPause removes it.
        handler.postDelayed(minuteTick, 60000L);
        // The diya animation starts only with the festive skin applied.
        if (festive && diya != null) {
            diya.start();
            LocalDate day = LocalDate.now();
            // The petal effect is scheduled at most once per day and not with reduced motion, 450
            // ms after resume.
            if (!reducedMotion && !day.equals(lastPetalShower)) {
                lastPetalShower = day;
                handler.postDelayed(new MainActivityTask(this, 4), 450L);
            }
        }
    }


    @Override
    public final void onStart() {
        super.onStart();
        // Read by onNewIntent and onTrimMemory.
        stopped = false; started = true;
        // A desktop save or undo recreates the home when the stored revision moved on.
        Lunar.listener = new MainActivityRunner(this, 15);
        // The time receiver lives from onStart to onStop.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(timeReceiver, timeFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(timeReceiver, timeFilter);
        // Also refreshes the greeting once the clock looks right.
        updateClockVisibility();
        // Tile refreshes know the activity is visible.
        tileRefresh.started = true;
    }


    @Override
    public final void onStop() {
        // Cleared before super.onStop so no revision callback reaches a stopping activity.
        Lunar.listener = null;
        super.onStop();
        started = false;
        // Undoes the onStart registration, and clockCheck stops retrying.
        unregisterReceiver(timeReceiver);
        // The per-second clock retry stops while stopped.
        handler.removeCallbacks(clockCheck);
        stopped = true;
        // Marks the activity stopped and asks the next onResume to restore focus.
        tileRefresh.started = false;
        tileRefresh.refocus = true; // refocus once we show again
    }


    @Override
    public final void onTileFocused(View tile, int position) {
        // Recorded before the layout check, so a tile focused before layout is still remembered.
        lastFocused = position;
        lastFocusedKey = adapter.keyAt(position);
        // A tile not yet laid out has width 0; the call is repeated after its layout.
        if (tile.getWidth() == 0) { // not laid out yet: position once it is
            tile.post(() -> onTileFocused(tile, position));
            return;
        }

        // tileRect is the tile's rectangle in root coordinates, the space the glass moves in.
        int w = tile.getWidth(), h = tile.getHeight();
        tileRect.set(0, 0, w, h);
        root.offsetDescendantRectToMyCoords(tile, tileRect);

        // The glass is the tile scaled by the adapter's focus scale plus 6 dp on every side.
        float pad = 6 * density;
        float focusScale = adapter.focusScale();
        // Example at density 2 with a 300×170 tile and scale 1.1: pad 12 px, glass 330 + 24 = 354
        // by 187 + 24 = 211 px.
        float glassW = w * focusScale + pad * 2, glassH = h * focusScale + pad * 2;
        // The glass is centred on the tile's centre.
        float gx = tileRect.exactCenterX() - glassW / 2f;
        // Lifted slightly when advanced effects are on.
        float gy = tileRect.exactCenterY() - glassH / 2f - (advancedEffects ? 4 * density : 0);

        // The size is set only when it changed, or for a new tile width whose corner radius
        // differs.
        ViewGroup.LayoutParams lp = glass.getLayoutParams();
        if (lp.width != (int) glassW || lp.height != (int) glassH || tile.getWidth() != glassCardW) {
            lp.width = (int) glassW;
            lp.height = (int) glassH;
            glass.setLayoutParams(lp);
            // Corner radius scales with the focused tile.
            glass.setRadius(AppAdapter.cornerRadius(tile.getWidth(), density) * focusScale);
        }
        // Remembered for the comparison on the next focus.
        glassCardW = tile.getWidth();

        // The item view that holds the card; the dock scroll and the reveal rectangle below use
        // it.
        View panel = (View) tile.getParent();
        // A tile tone colours the glass only without pond and festival, and only with the app glow
        // or on dock tiles of the cinematic home without white focus.
        boolean hasToneColor = pond == null && !festive && (appGlow || cinematic
                && !cinematicWhiteFocus
                && (singleRow || position < COLUMNS));
        // 0 is the neutral accent.
        int tone = hasToneColor ? adapter.ambientColorAt(position) : 0;
        // The accent is set only when it changes.
        if ((cinematic || appGlow) && !festive && tone != glassAccent) {
            glassAccent = tone;
            glass.setAccent(tone);
        }

        // First focus: the glass appears at the tile without travelling.
        if (!glassShown) { // first focus: appear in place
            springX.cancel(); springY.cancel();
            glass.setTranslationX(gx);
            glass.setTranslationY(gy);
            if (animations && !reducedMotion) glass.animate().alpha(1f).setDuration(180).start();
            else glass.setAlpha(1f);
            glassShown = true;
        } else if (!animations) { // animations off: snap, no spring
            springX.cancel(); springY.cancel();
            glass.setTranslationX(gx);
            glass.setTranslationY(gy);
        } else {
            // Target where the tile lands after the pending scroll.
            springX.animateToFinalPosition(gx - glassScrollShiftX);
            springY.animateToFinalPosition(gy - glassScrollShift);
        }

        if (dockRow && (singleRow || position < COLUMNS)) {
            // Dock rows scroll to a fixed top line.
            int targetTop = (int) (6 * density);
            // dy is how far the dock row is from that line.
            int dy = panel.getTop() - targetTop - grid.getPaddingTop();
            // Small offsets of 8 dp or less are left alone, so refocusing within the dock doesn't
            // nudge the grid.
            boolean shouldScroll = !singleRow && Math.abs(dy) > (int) (8 * density); // scroll only when off by more than 8dp
            if (shouldScroll) {
                if (animations && !reducedMotion) grid.smoothScrollBy(0, dy);
                else grid.scrollBy(0, dy);
            }

            // After scroll, tile lands at top = tileRect.top - dy
            float newTileTop = shouldScroll ? tileRect.top - dy : tileRect.top;
            // The title is the item's label; positions outside the items, such as the library
            // tile, get "".
            String name = position >= 0 && position < adapter.items.size()
                    ? ((AppAdapter.Entry) adapter.items.get(position)).label : "";
            // Tone for the ambient glow of this tile.
            int tone2 = adapter.ambientColorAt(position);
            // The hero sits 40 dp above the tile's top after the scroll. Example at density 2:
            // tile top 300, hero height 100 → 300 − 28 − 52 − 100 = 120.
            float heroY = newTileTop - 14 * density - 26 * density - hero.getHeight();

            // Same title as shown: the hero follows the tile without a cross-fade.
            boolean sameName = name.contentEquals(heroName.getText());

            // ---- Hero poster: fade in / cross-fade ----
            if (cinematic && heroArtAlpha > 0f) {
                // Posters are keyed by tile; a null key shows none.
                String artKey = adapter.keyAt(position);
                if (artKey != null) {
                    heroArt.animate().cancel();
                    // The same poster only settles back to its resting opacity.
                    if (artKey.equals(heroArtKey)) {
                        fadeHeroArt(420); // same tile: settle to rest opacity
                    } else {
                        // A cache miss builds the blurred poster from the tile's banner, or its
                        // icon without one.
                        Bitmap cached = heroArtCache.get(artKey);
                        if (cached == null) {
                            Drawable art = null;
                            if (position >= 0 && position < adapter.items.size()) {
                                AppAdapter.Entry entry = (AppAdapter.Entry) adapter.items.get(position);
                                // A banner is preferred because it is already 16:9.
                                art = entry.banner != null ? entry.banner : entry.icon;
                            }
                            if (art != null) {
                                // A copy is drawn when the drawable can make one, so the tile's
                                // own drawable keeps its bounds and state.
                                if (art.getConstantState() != null)
                                    art = art.getConstantState().newDrawable().mutate();
                                // Composite over black so transparent areas stay dark.
                                Rect keep = new Rect(art.getBounds());
                                // 192×108 is 16:9; the art is stretched over an opaque black
                                // canvas.
                                Bitmap flattened = Bitmap.createBitmap(192, 108,
                                        Bitmap.Config.ARGB_8888);
                                Canvas flat = new Canvas(flattened);
                                flat.drawColor(0xFF000000);
                                // Bounds are restored afterwards for drawables that had no copy.
                                art.setBounds(0, 0, flattened.getWidth(), flattened.getHeight());
                                art.draw(flat);
                                // Restoring the bounds leaves a shared drawable as the tile uses
                                // it.
                                art.setBounds(keep);
                                // Two-step bilinear downscale softens the backdrop.
                                Bitmap stepped = Bitmap.createScaledBitmap(flattened, 96, 54, true);
                                flattened.recycle();
                                Bitmap blurred = Bitmap.createScaledBitmap(stepped, 48, 27, true);
                                stepped.recycle();
                                // 48×27 pixels are handled as a flat array.
                                int[] px = new int[48 * 27];
                                blurred.getPixels(px, 0, 48, 0, 0, 48, 27);
                                for (int i = 0; i < px.length; i++) { // boost saturation by 70%
                                    int c = px[i];
                                    int rr = Color.red(c), gg = Color.green(c), bb = Color.blue(c);
                                    float gray = 0.2126f * rr + 0.7152f * gg + 0.0722f * bb;
                                    px[i] = Color.rgb(Lunar.clamp(gray + (rr - gray) * 1.7f),
                                            Lunar.clamp(gray + (gg - gray) * 1.7f),
                                            Lunar.clamp(gray + (bb - gray) * 1.7f));
                                }
                                // Three passes of a horizontal then a vertical box blur over the
                                // small image.
                                for (int pass = 0; pass < 3; pass++)
                                    px = Lunar.boxBlur(Lunar.boxBlur(px, true), false);
                                // Scaled bitmaps may be immutable; setPixels needs a mutable one.
                                Bitmap out = blurred.isMutable() ? blurred : blurred.copy(Bitmap.Config.ARGB_8888, true);
                                if (out != blurred) blurred.recycle();
                                out.setPixels(px, 0, 48, 0, 0, 48, 27);
                                cached = out;
                            }
                            // Only a built poster is cached; without art nothing is stored.
                            if (cached != null) heroArtCache.put(artKey, cached);
                        }
                        // Recorded even without a poster, so refocusing the same tile takes the
                        // settle path.
                        heroArtKey = artKey;
                        // An effectively final copy for the lambda below.
                        Bitmap shown = cached;
                        // A visible poster fades out in 140 ms, swaps at the end, then fades in
                        // over 600 ms; an invisible one swaps right away.
                        if (animations && !reducedMotion && heroArt.getAlpha() != 0f) {
                            heroArt.animate().alpha(0f).setDuration(140)
                                    .withEndAction(() -> {
                                        heroArt.setImageBitmap(shown);
                                        fadeHeroArt(600);
                                    }).start();
                        } else {
                            heroArt.setImageBitmap(cached);
                            fadeHeroArt(600);
                        }
                    }
                }
            }

            // Animated hero: pop in when it was hidden, cross-fade on a new title, or just follow
            // the tile.
            if (animations && !reducedMotion) {
                // The hero was hidden: the title is filled and faded in at its new spot in 260 ms,
                // and the glow in 600 ms.
                if (!heroShown) {
                    // Scrolling into dock: pop the hero in
                    stopAmbientAnimation();
                    hero.animate().cancel(); ambient.animate().cancel();
                    fillHero(name, position);
                    hero.setY(heroY); hero.setTranslationX(0);
                    hero.animate().alpha(1f).setDuration(260).start();
                    // The glow takes the new tone before it fades in.
                    if (ambientGlow) { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(600).start(); }
                    heroShown = true;
                } else if (!sameName) {
                    // Within dock cross-fade, but translate instead of Y-jump
                    if (advancedEffects) hero.animate().cancel();
                    hero.animate().alpha(0f).translationX(-12 * density).setDuration(120)
                            .withEndAction(() -> {
                                fillHero(name, position);
                                hero.setY(heroY); hero.setTranslationX(12 * density); // slide from right
                                hero.animate().alpha(1f).translationX(0).setDuration(180)
                                        .setInterpolator(new DecelerateInterpolator()).start();
                            }).start();
                    // Ambient colour eases to the new app's tone
                    if (ambientGlow && advancedEffects) {
                        stopAmbientAnimation();
                        ambient.animate().cancel();
                        // With the same tone only the opacity comes back; a new tone is blended
                        // over 360 ms by an ARGB animator.
                        if (tone2 == ambientColor) {
                            ambient.animate().alpha(1f).setDuration(180).start();
                        } else {
                            ambient.animate().alpha(1f).setDuration(180).start();
                            // The animator starts from the current colour, so an interrupted blend
                            // continues from where it stopped.
                            ambientAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), ambientColor, tone2);
                            ambientAnimator.setDuration(360);
                            ambientAnimator.addUpdateListener(a -> setAmbient((int) a.getAnimatedValue()));
                            ambientAnimator.start();
                        }
                    } else if (ambientGlow && tone2 != ambientColor) {
                        // Without advanced effects the glow dips to 35 % opacity, takes the new
                        // tone, and rises again over 420 ms.
                        ambient.animate().alpha(0.35f).setDuration(200)
                                .withEndAction(() -> { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(420).start(); }).start();
                    }
                } else {
                    // Same app: just follow the tile
                    hero.setY(heroY);
                    // Same title: the hero moves with the tile and comes back to full opacity if
                    // it was fading.
                    if (hero.getAlpha() < 1f) hero.animate().alpha(1f).setDuration(260).start();
                    // The glow fades back in only if its tone is already right.
                    if (ambientGlow && tone2 == ambientColor && ambient.getAlpha() < 1f)
                        ambient.animate().alpha(1f).setDuration(600).start();
                }
            } else { // instant
                // Without animation everything is set at once.
                hero.animate().cancel(); ambient.animate().cancel();
                fillHero(name, position);
                hero.setY(heroY); hero.setTranslationX(0); hero.setAlpha(1f);
                if (ambientGlow) { setAmbient(tone2); ambient.setAlpha(1f); }
                heroShown = true;
            }
        } else {
            // Outside the dock: hide the hero and reveal the tile
            int tone2 = adapter.ambientColorAt(position);
            // Outside the dock: hero and poster are hidden immediately.
            stopAmbientAnimation();
            hero.animate().cancel(); ambient.animate().cancel();
            hero.setAlpha(0f); heroArt.animate().cancel(); heroArt.setAlpha(0f);
            heroShown = false;
            // The glow changes tone through a dip to 35 %, skipping the fade out when already at
            // or below that level.
            if (ambientGlow) {
                if (animations && !reducedMotion) {
                    // A missing background (never built, or cleared) is treated like a tone
                    // change, so setAmbient runs.
                    if (tone2 != ambientColor || ambient.getBackground() == null) {
                        ambient.animate().alpha(0.35f).setDuration(ambient.getAlpha() > 0.35f ? 200 : 0)
                                .withEndAction(() -> { setAmbient(tone2); ambient.animate().alpha(1f).setDuration(420).start(); }).start();
                    } else {
                        ambient.animate().alpha(1f).setDuration(300).start();
                    }
                } else {
                    setAmbient(tone2); ambient.setAlpha(1f);
                }
            }
            // The reveal rectangle reaches 12 dp above the item and 6 dp below, so the glass and
            // the neighbouring edges stay on screen.
            int vm = (int) (6 * density);
            // Example at density 2: vm 12 → rectangle from −24 to the item height + 12.
            revealRect.set(0, -vm * 2, panel.getWidth(), panel.getHeight() + vm);
            // Reduced motion passes immediate = true, so the grid jumps rather than scrolling
            // smoothly.
            grid.requestChildRectangleOnScreen(panel, revealRect, reducedMotion);
        }
    }


    // -------------------------------------------------------------------
    // Long-press: tile and folder context menus
    // -------------------------------------------------------------------

    @Override
    public final void onTileLongPress(View tile, int position) {
        // No menu while reordering.
        if (reordering) return;
        // Both are read up front; folders have a key but need no package.
        String key = adapter.keyAt(position);
        String pkg = adapter.packageAt(position);
        // Folder keys are com.daldano.tv or com.daldano.home followed by /Folder. and 32 lowercase hex
        // digits. They get a dialog and return before the package checks below.
        if (key != null && key.matches("com\\.daldano\\.(?:tv|home)/Folder\\.[a-f0-9]{32}")) {
            // The folder's stored name titles the dialog; the listener gets the folder, the full
            // state and the key.
            try {
                // Reads the current stored state; a missing folder entry throws and ends in the
                // toast below.
                JSONObject data = Lunar.snapshot(this);
                JSONObject folder = data.getJSONObject("config").getJSONObject("folders").getJSONObject(key);
                String[] items = {getString(R.string.desktop_folder_rename), getString(R.string.desktop_folder_edit), getString(R.string.tile_move), getString(R.string.desktop_folder_dissolve)};
                // 0 rename, 1 edit apps, 2 move (beginReorder, focus, pick up), 3 dissolve.
                new AlertDialog.Builder(this).setTitle(folder.getString("name"))
                        .setItems(items, new FolderActionListener(this, folder, data, key))
                        .setNegativeButton(android.R.string.cancel, null).show();
            } catch (Exception e) {
                // A folder that can't be read only gets a toast; no dialog opens.
                Toast.makeText(this, R.string.library_save_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // A tile without a key gets no menu.
        if (key == null) return;
        // This launcher's own tile gets no menu.
        if (pkg == null || pkg.equals(getPackageName())) return;

        // Same glass popup as settings.
        View popup = getLayoutInflater().inflate(R.layout.popup_inputs, root, false);
        // The menu rows go into the popup's rows container.
        LinearLayout rows = popup.findViewById(R.id.rows);
        // 200 dp wide at least; widened below to fit its content.
        PopupWindow pw = glassPopup(popup, (int) (200 * density));

        // Move into the dock, or replace a dock tile.
        if (dockRow && position < adapter.movableCount()) {
            // Dock entries appear only with the dock row, and only for movable tiles.
            boolean inDock = position < COLUMNS;
            int label = inDock ? R.string.tile_replace_in_dock : R.string.tile_add_to_dock;
            // A dock tile keeps its slot and the user picks the app for it; any other tile is the
            // app and the user picks the slot.
            addSettingsMenuRow(rows, pw, label, new ActionTask(this, key, inDock, 0));
        }

        // Pick the tile up to move it.
        if (position < adapter.movableCount()) {
            // Move is offered only for movable tiles.
            addSettingsMenuRow(rows, pw, R.string.tile_move, new KeyActionTask(this, key, 0));
        }

        // Removing the library shortcut acts on the package, the other rows on the tile key.
        if (appLibraryEnabled)
            addSettingsMenuRow(rows, pw, R.string.library_remove_shortcut, new KeyActionTask(this, pkg, 1));

        // Rename and move-to-folder are offered for every app tile.
        addSettingsMenuRow(rows, pw, R.string.desktop_rename, new KeyActionTask(this, key, 2));
        addSettingsMenuRow(rows, pw, R.string.desktop_move_folder, new KeyActionTask(this, key, 3));

        // If artwork was replaced, allow reverting by clearing the stored image
        if (Lunar.inputSettings(this).optJSONObject("images").has(key))
            addSettingsMenuRow(rows, pw, R.string.desktop_original_image, new KeyActionTask(this, key, 4));

        // Open this app's App Info screen.
        Intent info = Lunar.appInfo(this, pkg);
        // App info only when Lunar.appInfo returns an intent for the package.
        if (info != null)
            addSettingsMenuRow(rows, pw, R.string.library_app_info, new OpenIntentTask(this, info, 0));

        // Measured unconstrained to get the natural size of the rows.
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Width is the larger of 200 dp and the measured width.
        pw.setWidth(Math.max((int) (200 * density), popup.getMeasuredWidth()));

        // The tile's window position decides whether the popup opens below or above it.
        int[] pos = new int[2];
        tile.getLocationInWindow(pos);
        // Open below the chosen tile when there's room; otherwise animate upward
        // so the last rows never run off-screen.
        int gap = (int) (10 * density);
        // The measured height predicts whether there is room below.
        int popupH = popup.getMeasuredHeight();
        // Example at density 2: tile top 600, height 300 → belowY 920; a 300 px popup needs 1220
        // px, so with a root of 1080 it opens above at max(0, 600 − 20 − 300) = 280.
        int belowY = pos[1] + tile.getHeight() + gap;
        // Room below: the normal drop-in under the tile.
        if (belowY + popupH <= root.getHeight()) {
            dropIn(pw, popup, tile, Gravity.START);
        } else {
            // max(0, …) keeps the popup on screen for tiles near the top.
            int fromTop = Math.max(0, pos[1] - gap - popupH);
            // A pivot at the bottom makes the popup grow upward toward the tile.
            popup.setAlpha(0f); popup.setPivotY(popupH);
            popup.setScaleY(0.92f); popup.setTranslationY(8 * density);
            // Placed at the tile's left edge in root coordinates.
            pw.showAtLocation(root, Gravity.NO_GRAVITY, pos[0], fromTop);
            popup.animate().alpha(1f).scaleY(1f).translationY(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        }
        // The first row takes focus, so the remote acts on the menu at once.
        rows.getChildAt(0).requestFocus();
    }


    // -------------------------------------------------------------------
    // Memory hygiene: when the home screen is not started and memory runs
    // low, drop tile data, cached artwork and wallpaper bitmaps.
    // -------------------------------------------------------------------

    @Override
    public final void onTrimMemory(int level) {
        // Trimming happens only while the home screen is not started.
        super.onTrimMemory(level);
        // In use: nothing is dropped.
        if (started) return; // in use
        // Background trim levels and the running-low and running-critical levels count.
        boolean ours = level >= TRIM_MEMORY_BACKGROUND
                || level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL;
        if (!ours) return;
        // Folder contents, custom images, overflow and items are all dropped; onResume rebuilds
        // them.
        adapter.folderApps.clear();
        DesktopExtras.images.evictAll();
        adapter.overflowItems.clear();
        adapter.visibleFolderPackages.clear();
        adapter.items.clear();
        // The grid is told the items are gone before the adapter is detached.
        adapter.notifyDataSetChanged();
        // Drop the grid's views and recycled holders.
        grid.setAdapter(null);
        // Recycled holders hold views and drawables too.
        grid.getRecycledViewPool().clear();
        // Blurred posters are dropped; onTileFocused rebuilds them on demand.
        heroArtCache.clear();
        heroArtKey = null;
        // Only the wallpaper path holds wallpaper bitmaps; with a pond this is skipped.
        if (wallpaperPlayer != null) {
            if (wallpaperPlayer.current != null) {
                wallpaperPlayer.image.setImageDrawable(null);
                wallpaperPlayer.current = null;
                wallpaperPlayer.displayed = "";
                wallpaperPlayer.root.setBackgroundColor(wallpaperPlayer.backgroundColor);
            }
            // The remote wallpaper's transition is finished and its image dropped; "" and 0 make
            // the next start load again.
            remoteWallpaper.finishTransition();
            remoteWallpaper.image.setImageDrawable(null);
            remoteWallpaper.displayed = "";
            remoteWallpaper.shownAt = 0;
        }
        // Tiles are rebuilt on the next refresh.
        tileRefresh.stale = true;
    }


    @Override
    public final void onUserInteraction() {
        // Any touch or key counts as activity for the idle countdown.
        super.onUserInteraction();
        restartIdleScreensaver();
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Window focus starts the idle countdown or, on loss, stops it.
        super.onWindowFocusChanged(hasFocus);
        restartIdleScreensaver();
        if (hasFocus) {
            // Focus gained: a pending settings reorder, a pending library focus and a card prompt
            // each get their chance.
            startPendingSettingsReorder();
            // A library focus that failed before is retried, but not while the library is open.
            if (libraryFocusPending && appLibrary == null) focusLibrary();
            // Shows a card prompt if one is waiting and nothing blocks it.
            showCardPrompt();
        }
    }


    public final void open(Intent intent) {
        // Every launch through here respects the child lock.
        if (childLock.showIfLocked()) return;
        // A MAIN action counts as an app launch; anything else counts as opening settings.
        TvMetrics.action(this, "android.intent.action.MAIN".equals(intent.getAction()) ? "launch_app" : "open_settings");
        // NEW_TASK starts the app in its own task, not on top of the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An intent that doesn't resolve or isn't permitted only shows a toast.
        try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show(); }
    }

    /** Opens the desktop control center, the quick settings panel. */
    public final void openControlCenter() {
        // Runs the control center task synchronously.
        new MainActivityRunner(this, 18).run();
    }


    // Switch to a TV input: first through the vendor input action with the mapped source
    // number of the input's parent, then through the live TV app, then any viewer.
    public final void openInput(String inputId) {
        // The child lock blocks input switching too.
        if (childLock.showIfLocked()) return;
        TvMetrics.action(this, "switch_input");
        // A passthrough input may belong to a parent; the source map is looked up by the parent's
        // id.
        TvInputManager tvm = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        String parentId = inputId;
        if (tvm != null) {
            try {
                // Lookup failures leave the input's own id as the parent.
                TvInputInfo info = tvm.getTvInputInfo(inputId);
                if (info != null && info.getParentId() != null) parentId = info.getParentId();
            } catch (RuntimeException ignored) {}
        }
        // A mapped source of 0 or more and a configured input action go to the vendor action with
        // an "input" extra.
        Integer source = mappedSource(parentId);
        // −1 and null fall through to the next way.
        if (source != null && source.intValue() >= 0 && !inputAction.isEmpty()) {
            try {
                // A failure here falls through to the passthrough intent.
                startActivity(new Intent(inputAction).putExtra("input", source.intValue())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        // The standard passthrough channel URI of the input.
        Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
        // Without a URI scheme the intent carries the channel item type; with one, that scheme
        // replaces the URI's own.
        Intent im = (inputUriScheme.isEmpty()
                ? new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "vnd.android.cursor.item/channel")
                : new Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme(inputUriScheme).build()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The Live TV package gets the first try.
        if (!liveTvPkg.isEmpty()) {
            try {
                startActivity(new Intent(im).setPackage(liveTvPkg));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        // Then any viewer.
        try {
            startActivity(im);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Without an input action nothing is left to try: a toast.
            if (inputAction.isEmpty()) {
                Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            // The last try, through open(), so the lock and the missing-activity toast apply.
            open(new Intent(inputAction).setDataAndType(uri, "vnd.android.cursor.item/channel"));
        }
    }


    public final boolean openInputsIfAsked(Intent i) {
        // Inputs request from the system: the intent is swapped for a plain MAIN, so it isn't
        // handled again.
        if (i != null && "com.android.tv.action.VIEW_INPUTS".equals(i.getAction())) {
            // Handled once even when the activity is later recreated with its intent.
            setIntent(new Intent(Intent.ACTION_MAIN));
            // Start from the inputs button, or the settings button when that one is not shown,
            // as soon as its anchor is laid out.
            View anchor = (topMenu || btnInputs.getVisibility() != View.VISIBLE)
                    ? findViewById(R.id.btnSettings) : btnInputs;
            // The anchor takes focus and the inputs popup opens under it.
            if (anchor.isLaidOut()) {
                // Laid out already: the action is posted right away.
                anchor.post(new MainActivityDeferredActions.LandInReef(this, anchor));
            } else {
                // Removes itself so the popup opens on the first layout only.
                anchor.getViewTreeObserver().addOnGlobalLayoutListener(new InputsAnchorLayoutListener(this, anchor));
            }
            // True tells the caller the intent was consumed.
            return true;
        }
        return false;
    }


    public final boolean openLauncherSettingsIfAsked(Intent i) {
        // Settings request: the intent is swapped for MAIN and settings open for a result.
        if (i != null && "com.daldano.tv.action.LAUNCHER_SETTINGS".equals(i.getAction())) {
            // The swap stops the request from firing again.
            setIntent(new Intent(Intent.ACTION_MAIN));
            // Request code 42 is what onActivityResult looks for.
            startActivityForResult(new Intent(this, LauncherSettingsActivity.class), 42);
            return true;
        }
        return false;
    }


    // Open the screensaver from a copy of the current window, unless something is on
    // screen that it must not cover.
    public final void openScreensaver() {
        // No screensaver with a pond, while paused, without window focus, during an open copy,
        // while reordering or with the library open.
        if (pond == null && headerResumed && hasWindowFocus() && !screensaverOpening && !reordering
                && appLibrary == null) {
            // A showing popup or card prompt also blocks it.
            PopupWindow popup = openPopup;
            if (popup == null || !popup.isShowing()) {
                Dialog prompt = cardPrompt;
                if (prompt == null || !prompt.isShowing()) {
                    // Set first, so a second trigger during the copy does nothing.
                    screensaverOpening = true;
                    root.removeCallbacks(showIdleScreensaver);
                    screensaverIdle.active = false;
                    // At least 1×1, since a view not yet laid out reports 0 and createBitmap
                    // rejects 0.
                    Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888);
                    try {
                        // The window is copied into the bitmap; the result arrives on the main
                        // handler.
                        PixelCopy.request(getWindow(), bm, result -> {
                            screensaverOpening = false;
                            // A pond may have opened while the copy was pending; the bitmap is
                            // recycled whenever it is not handed to the screensaver.
                            if (result != PixelCopy.SUCCESS || pond != null) {
                                bm.recycle();
                                restartIdleScreensaver();
                                return;
                            }
                            // Success with no pond: the copied frame is handed to the screensaver
                            // listener.
                            new ScreensaverFrameListener(this, bm).onPixelCopyFinished(result);
                        }, handler);
                    } catch (IllegalArgumentException badTarget) {
                        // A window with no surface to copy makes request throw; the bitmap is
                        // freed and the countdown restarted.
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
        // The child lock blocks the panel too.
        if (childLock.showIfLocked()) return;
        // The configured action, optionally aimed at a component.
        Intent i = new Intent(sourcePanelAction);
        // A service string that doesn't parse leaves the intent without a component.
        ComponentName cn = ComponentName.unflattenFromString(sourcePanelService);
        if (cn != null) i.setComponent(cn);
        // The extra is "name=integer"; "source=5" adds the int extra source = 5.
        int eq = sourcePanelExtra.indexOf('=');
        // A missing '=', or one at the start, adds no extra; a non-integer value is ignored.
        if (eq > 0) {
            try { i.putExtra(sourcePanelExtra.substring(0, eq).trim(),
                    Integer.parseInt(sourcePanelExtra.substring(eq + 1).trim())); }
            catch (NumberFormatException ignored) {}
        }
        try {
            // An activity is started when one resolves; otherwise the intent goes to startService.
            // Any failure shows a toast.
            if (getPackageManager().resolveActivity(i, 0) != null) startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else startService(i);
        } catch (Exception noPanel) { Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show(); }
    }


    // Pick up a tile for reordering; positions past the movable tiles are refused.
    public final void pickUp(int adapterPos) {
        // Positions past the movable tiles are refused.
        if (adapterPos >= adapter.movableCount()) return;
        // The key, not the position, is kept, since positions change with each move.
        movingKey = adapter.keyAt(adapterPos);
        dimOthers();
    }


    // Keep the pond buttons as a block directly left of the inputs button (or the Wi-Fi
    // button when inputs is hidden), keeping focus on a pond button that had it.
    public final void positionPondButtons() {
        // Pond buttons form one block just before their anchor in the header row.
        ArrayList<View> buttons = (ArrayList<View>) pondButtons;
        if (buttons.isEmpty()) return;
        ViewGroup row = findViewById(R.id.topButtons);
        // Inputs is the anchor when visible; otherwise Wi-Fi.
        View anchor = btnInputs.getVisibility() == View.VISIBLE ? btnInputs : btnWifi;
        // −1 when the buttons aren't in the row yet.
        int first = row.indexOfChild(buttons.get(0));
        // Already in place: nothing to do. Example: row [A, P1, P2, P3, Inputs] → first 1, 1 + 3 =
        // 4 = index of Inputs.
        if (first >= 0 && first + buttons.size() == row.indexOfChild(anchor)) return;
        // Removing a focused view drops its focus, so the focused view is remembered first.
        View focused = getCurrentFocus();
        // All are removed before any is added back.
        for (View b : buttons) row.removeView(b);
        // Each is inserted at the anchor's current index, which pushes the anchor right, so the
        // buttons keep their order.
        for (View b : buttons) row.addView(b, row.indexOfChild(anchor));
        // Focus is given back only if a pond button had it.
        if (buttons.contains(focused)) focused.requestFocus();
    }


    public final void reloadApps(boolean takeFocus, boolean rebuildTiles, boolean animate) {
        // Any scroll waiting to focus a tile would aim at the old list.
        cancelPendingFocusScroll();
        // The library tile sits at the end of the items, index items.size().
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(adapter.items.size());
        boolean libraryHadFocus = adapter.isLibraryAt(adapter.items.size()) && holder != null
                && holder.itemView.findViewById(R.id.btnLibrary) != null
                && holder.itemView.findViewById(R.id.btnLibrary).hasFocus();
        // Saved for the no-refocus path below.
        String savedKey = lastFocusedKey;
        int savedFocused = lastFocused;
        // Refocus when asked or when the grid holds focus, but never with the library open.
        boolean refocus = appLibrary == null && (takeFocus || grid.hasFocus());
        // The glass, hero and poster are hidden before the rebuild, so they don't stay at stale
        // positions; the focus that follows shows them again.
        if (refocus) {
            glassShown = false;
            glass.setAlpha(0.0F);
            heroShown = false;
            hero.setAlpha(0.0F);
            ambient.setAlpha(0.0F);
            heroArt.animate().cancel();
            heroArt.setAlpha(0.0F);
        }
        // reloadTiles keeps lastFocusedKey and lastFocused as they were before it ran.
        if (rebuildTiles) reloadTiles();
        // The entrance runs only with takeFocus and animate set, animations on and motion not
        // reduced.
        if (takeFocus && animate && animations && !reducedMotion) {
            grid.scheduleLayoutAnimation();
            if (!rebuildTiles) grid.invalidate();
        }
        // Refocus goes to the library if it had focus; otherwise to the tile that had it.
        if (refocus) {
            // The library had focus before the rebuild, so it gets it back.
            if (libraryHadFocus) {
                grid.post(this::focusLibrary);
            } else {
                // Values captured now, before the post.
                boolean libraryPending = libraryFocusPending;
                String key = lastFocusedKey;
                int focused = lastFocused;
                // Posted so the new items are laid out before focus is set.
                grid.post(() -> {
                    // Put focus back on the tile that had it before the reload.
                    int position = adapter.positionOf(key);
                    // Example: the key is now at 5 → 5; the key is gone, the old position 12 and 8
                    // items → 7.
                    lastFocused = Math.max(0, Math.min(position >= 0 ? position : focused, adapter.items.size() - 1));
                    lastFocusedKey = adapter.keyAt(lastFocused);
                    // A pending library focus wins over the tile.
                    if (libraryPending && appLibrary == null) {
                        focusLibrary();
                    } else {
                        // Scroll to the tile and request focus once its holder exists.
                        grid.scrollToPosition(lastFocused);
                        RecyclerView.ViewHolder target = grid.findViewHolderForAdapterPosition(lastFocused);
                        if (target != null) target.itemView.requestFocus();
                    }
                    // The tiles are ready once focus is back; the pending reorder and card prompt
                    // may now run.
                    tilesReady = true;
                    startPendingSettingsReorder();
                    showCardPrompt();
                });
            }
        } else {
            // Without refocus, only the remembered tile is updated.
            int position = adapter.positionOf(savedKey);
            // Same clamp as above, kept in lastFocused.
            int target = lastFocused = Math.max(0,
                    Math.min(position >= 0 ? position : savedFocused, adapter.items.size() - 1));
            lastFocusedKey = adapter.keyAt(target);
            // The focused app vanished: the hero for it is hidden.
            if (position < 0) hideHero();
            tilesReady = true;
            startPendingSettingsReorder();
            showCardPrompt();
        }
    }


    public final void reloadTiles() {
        // A rebuild can't keep a reorder session; endReorder saves it first.
        if (reordering) {
            endReorder();
        }
        // Rebuilding the dock can overwrite the remembered focus; keep it and put it back
        // once the rebuild is done.
        String keepKey = lastFocusedKey;
        // Both are put back at the end of the rebuild.
        int keepPosition = lastFocused;
        List<Cards.Card> shownCards = Collections.emptyList();
        // The tiles' art may change, so cached posters are dropped.
        heroArtCache.clear();
        heroArtKey = null;
        // The TV launcher entries, the first source of tiles.
        final List<ResolveInfo> leanbackActivities = getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        // Module cards come from a scan of those entries; without cards the list is empty.
        List<Cards.Card> freshCards;
        // Shamsi.run is given the empty list as the value it falls back to.
        if (moduleCards) {
            freshCards = (List<Cards.Card>) Shamsi.run(
                    new CardScanStep(MainActivity.this, leanbackActivities), shownCards);
        } else {
            freshCards = shownCards;
        }
        // The full card list is kept for updateCardStates and showCardPrompt.
        cards = freshCards;
        AppAdapter adapter = this.adapter;
        // Cards.shown picks which cards become tiles; it is skipped once the module is marked
        // broken.
        if (!freshCards.isEmpty() && !Shamsi.broken) {
            Throwable failure = null;
            try {
                // LinkageError is caught as well as Exception.
                shownCards = Cards.shown(cards);
            } catch (Exception e) {
                failure = e;
            } catch (LinkageError e) {
                failure = e;
            }
            // A failure marks the module broken and is logged; the rebuild goes on without cards.
            if (failure != null) {
                // A failing card module is switched off until the app restarts.
                Shamsi.broken = true;
                try {
                    Log.w("DaldaNoCards", "module cards switched off for this session: " + failure);
                } catch (Exception ignored) {}
            }
        }
        // The adapter's context does all package and resource lookups.
        PackageManager packageManager = adapter.ctx.getPackageManager();
        // Stored desktop settings: folders, pinned sources, names and devices.
        JSONObject settings = Lunar.inputSettings(adapter.ctx);
        JSONObject folders = settings.optJSONObject("folders");
        // Components that live inside a desktop folder
        final Set<String> folderComponents;
        // No folders: no components are taken out of the grid.
        if (folders == null) {
            folderComponents = Collections.emptySet();
        } else {
            // Every component listed in any folder's apps array.
            HashSet<String> inFolders = new HashSet<>();
            Iterator<String> folderKeys = folders.keys();
            while (folderKeys.hasNext()) {
                // A folder without an apps array contributes nothing.
                JSONArray apps = folders.optJSONObject(folderKeys.next()).optJSONArray("apps");
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    inFolders.add(apps.optString(i));
                }
            }
            folderComponents = inFolders;
        }
        // The TV entries first; launcher entries are added below only for packages that have no TV
        // entry.
        ArrayList<ResolveInfo> activities = new ArrayList<>(leanbackActivities);
        // Packages with at least one TV launcher entry; kept on the adapter.
        HashSet<String> leanbackPackages = new HashSet<>();
        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                leanbackPackages.add(activityInfo.packageName);
            }
        }
        // The adapter keeps the TV entry packages.
        adapter.leanbackPackages = leanbackPackages;
        File filesDir = adapter.ctx.getFilesDir();
        File libraryFile = new File(filesDir, "library_apps.txt");
        // Packages added to the library, plus the adapter's preloaded set.
        Set<String> libraryApps = Sky.read(new AtomicFile(libraryFile));
        // A copy, since preloaded packages are added to it.
        HashSet<String> libraryPackages = new HashSet<>(libraryApps);
        libraryPackages.addAll(adapter.libraryPreload);
        Context ctx = adapter.ctx;
        // Packages removed from home.
        File removedFile = new File(ctx.getFilesDir(), "library_home_removed.txt");
        Set<String> homeRemoved = Sky.read(new AtomicFile(removedFile));
        HashSet<String> removedPackages = new HashSet<>(homeRemoved);
        // Version 1 of the stored visibility means the old hidden list was already folded into the
        // removed file.
        boolean visibilityMigrated;
        // The stored state is read under the same lock that writers use.
        synchronized (Lunar.class) {
            try {
                // A read failure counts as not migrated.
                visibilityMigrated = Lunar.view(ctx.getFilesDir()).optInt("libraryVisibilityVersion") == 1;
            } catch (Exception e) {
                visibilityMigrated = false;
            }
        }
        // Not migrated: a package whose catalogued components are all hidden counts as removed.
        if (!visibilityMigrated) {
            // Before the visibility version, a package counts as removed from home when all
            // of its catalogued components are hidden.
            Set<String> hiddenComponents;
            synchronized (Lunar.class) {
                try {
                    hiddenComponents = Lunar.strings(Lunar.view(ctx.getFilesDir()).getJSONArray("hidden"));
                } catch (Exception e) {
                    hiddenComponents = Collections.emptySet();
                }
            }
            // An empty hidden list removes nothing.
            if (!hiddenComponents.isEmpty()) {
                // Per package, hidden stays true only while every component so far is hidden.
                HashMap<String, Boolean> allHidden = new HashMap<>();
                for (String component : (Set<String>) Lunar.catalog(ctx).keySet()) {
                    String packageName = ComponentName.unflattenFromString(component).getPackageName();
                    // Example: a package with components X hidden and Y visible ends false and
                    // stays on home.
                    allHidden.put(packageName, allHidden.getOrDefault(packageName, Boolean.TRUE)
                            && Lunar.hidden(ctx, component));
                }
                // Packages with every component hidden join the removed set.
                for (Map.Entry<String, Boolean> entry : allHidden.entrySet()) {
                    if (entry.getValue()) {
                        removedPackages.add(entry.getKey());
                    }
                }
            }
        }
        // Launcher entries of packages already seen (through their TV entries) are skipped.
        HashSet<String> seenPackages = new HashSet<>(leanbackPackages);
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            ActivityInfo activityInfo = info.activityInfo;
            // Only exported launcher activities are added, one package at a time.
            if (activityInfo != null && activityInfo.exported && seenPackages.add(activityInfo.packageName)) {
                activities.add(info);
            }
        }
        // Cards by package, for quick lookups below.
        HashMap<String, Cards.Card> cardsByPackage = new HashMap<>();
        for (Cards.Card card : shownCards) {
            cardsByPackage.put(card.pkg, card);
        }
        // addedComponents drops a component resolved twice.
        ArrayList<AppAdapter.Entry> entries = new ArrayList<>();
        // Keys of entries already added.
        HashSet<String> addedComponents = new HashSet<>();
        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String packageName = activityInfo.packageName;
            // This launcher and activities that aren't exported are never tiles.
            if (packageName.equals(adapter.ctx.getPackageName()) || !info.activityInfo.exported) {
                continue;
            }
            // Packages hidden in the adapter, unless in the library.
            boolean hidden = adapter.hidden.contains(packageName);
            boolean inLibrary = libraryPackages.contains(packageName);
            // Removed packages are always skipped; hidden ones unless added to the library.
            if (removedPackages.contains(packageName) || (!inLibrary && hidden)) {
                continue;
            }
            ComponentName component = new ComponentName(packageName, info.activityInfo.name);
            // The tile key is the component's short flattened name.
            String key = component.flattenToShortString();
            // Single components can be hidden too.
            if (Lunar.hidden(adapter.ctx, key)) {
                continue;
            }
            Cards.Card card = cardsByPackage.get(packageName);
            // A package with a card shows only the card's component.
            if (card != null && !card.component.equals(component)) {
                continue;
            }
            String defaultLabel = card != null ? card.label
                    : Cards.cleanLabel(adapter.appLabels.containsKey(packageName)
                    ? (String) adapter.appLabels.get(packageName)
                    : String.valueOf(info.loadLabel(packageManager)), packageName);
            // A stored name for the key overrides the label.
            String label = Lunar.name(adapter.ctx, key, defaultLabel);
            // A key already added is skipped; the first entry for it wins.
            if (!addedComponents.add(key)) {
                continue;
            }
            // Folder members get neither banner nor icon; they are listed only inside their
            // folder.
            boolean inFolder = folderComponents.contains(key);
            Drawable banner = null;
            if (!inFolder) {
                // A custom image picked for this tile
                Context tileCtx = adapter.ctx;
                String imageKey;
                synchronized (Lunar.class) {
                    try {
                        // The stored image key for this tile; "" means none.
                        imageKey = Lunar.view(tileCtx.getFilesDir()).getJSONObject("images").optString(key, "");
                    } catch (Exception e) {
                        imageKey = "";
                    }
                }
                // Images come from an LRU cache, then from the stored bytes.
                if (!imageKey.isEmpty()) {
                    try {
                        LruCache images = DesktopExtras.images;
                        Bitmap bitmap = (Bitmap) images.get(imageKey);
                        // A cache miss decodes the bytes and caches a bitmap that decoded.
                        if (bitmap == null) {
                            byte[] bytes = DesktopExtras.bytes(imageKey);
                            // Bytes that don't decode give null, and no custom banner.
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) {
                                images.put(imageKey, bitmap);
                            }
                        }
                        if (bitmap != null) {
                            banner = new BitmapDrawable(tileCtx.getResources(), bitmap);
                        }
                    } catch (Exception e) {
                        banner = null;
                    }
                }
            }
            // Bundled banners apply when tiles aren't uniform, or for cards.
            if (!inFolder && banner == null && (!adapter.uniformTiles || card != null)) {
                // Bundled banner replacement
                String bannerName = (String) adapter.appBanners.get(packageName);
                // Only names starting with "banner_" count.
                if (bannerName != null && bannerName.startsWith("banner_")) {
                    Context tileCtx = adapter.ctx;
                    // 0 means no drawable by that name in this package.
                    int identifier = tileCtx.getResources()
                            .getIdentifier(bannerName, "drawable", tileCtx.getPackageName());
                    banner = identifier != 0 ? tileCtx.getDrawable(identifier) : null;
                } else {
                    banner = null;
                }
                if (banner == null) {
                    if (adapter.iconTiles.contains(packageName)) {
                        // Icon centred on a plain 16:9 tile
                        Drawable icon = info.loadIcon(packageManager);
                        // A 320×180 tile with a dark fill.
                        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(0xFF15202B);
                        // The icon is 104 px square and centred: (320 − 104) / 2 = 108 across and
                        // (180 − 104) / 2 = 38 down.
                        icon.setBounds(108, 38, 212, 142);
                        icon.draw(canvas);
                        banner = new BitmapDrawable(adapter.ctx.getResources(), bitmap);
                    } else {
                        ActivityInfo bannerInfo = info.activityInfo;
                        // The activity's banner wins over the application's.
                        int bannerRes = bannerInfo.banner;
                        if (bannerRes == 0) {
                            bannerRes = bannerInfo.applicationInfo.banner;
                        }
                        banner = null;
                        if (bannerRes != 0) {
                            try {
                                Resources appResources = packageManager.getResourcesForApplication(bannerInfo.applicationInfo);
                                // At least 320 dpi, so small screens still get sharp banners.
                                int density = Math.max(320,
                                        adapter.ctx.getResources().getDisplayMetrics().densityDpi);
                                // Resource errors leave no banner, and loadBanner below is tried.
                                banner = appResources.getDrawableForDensity(bannerRes, density, null);
                            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                                banner = null;
                            }
                        }
                        if (banner == null) {
                            banner = info.activityInfo.loadBanner(packageManager);
                        }
                        // Drop banners that are not clearly wider than tall
                        if (banner != null) {
                            int width = banner.getIntrinsicWidth();
                            int height = banner.getIntrinsicHeight();
                            // Banners must be at least 1.4 times as wide as tall: 320×180 (1.78)
                            // passes, 200×160 (1.25) is dropped; drawables without a size are
                            // kept.
                            if (width > 0 && height > 0 && !(width >= height * 1.4F)) {
                                banner = null;
                            }
                        }
                    }
                }
            }
            Drawable icon;
            // Loaded only when nothing else will draw the tile.
            if (!inFolder && banner == null) {
                icon = info.loadIcon(packageManager);
            } else {
                icon = null;
            }
            // Kinds as built here: 2 card, 0 app, 4 pinned source, 5 folder, 1 home settings, 3
            // empty dock slot.
            if (card != null) {
                entries.add(new AppAdapter.Entry(2, label, component, banner, icon, card.caption, card.accent));
            } else {
                entries.add(new AppAdapter.Entry(0, label, component, banner, icon, null, 0));
            }
        }
        // Pinned TV inputs become tiles after the apps.
        JSONArray pinnedSources = settings.optJSONArray("pinnedSources");
        Map<String, String> sources;
        // The input list is asked for only when some source is pinned.
        if (pinnedSources != null && pinnedSources.length() != 0) {
            sources = Lunar.list(adapter.ctx);
        } else {
            sources = Collections.emptyMap();
        }
        // Pinned ids missing from the input list are skipped.
        if (pinnedSources != null) {
            for (int i = 0; i < pinnedSources.length(); i++) {
                String inputId = pinnedSources.optString(i);
                // Only listed inputs get tiles.
                if (!sources.containsKey(inputId)) {
                    continue;
                }
                // A component stands for the source, so keys, names and hiding work as for apps.
                ComponentName component = Lunar.component(adapter.ctx, inputId);
                if (Lunar.hidden(adapter.ctx, component.flattenToShortString())) {
                    continue;
                }
                // The input's name, then the stored source name, then the stored tile name each
                // override the one before.
                String sourceName = sources.get(inputId);
                JSONObject sourceNames = settings.optJSONObject("sourceNames");
                if (sourceNames != null) {
                    sourceName = sourceNames.optString(inputId, sourceName);
                }
                String label = Lunar.name(adapter.ctx, component.flattenToShortString(), sourceName);
                // The stored device type picks the icon: "computer" ic_picture, three other device
                // values ic_apps, anything else ic_input.
                String device = settings.optJSONObject("sourceDevices").optString(inputId, "");
                // An unset device ("") gets the generic input icon.
                Drawable icon = adapter.ctx.getDrawable(device.equals("computer") ? R.drawable.ic_picture
                        : !device.equals("playstation") && !device.equals("switch") && !device.equals("xbox")
                        ? R.drawable.ic_input : R.drawable.ic_apps);
                // The entry keeps the input id for opening it.
                AppAdapter.Entry entry = new AppAdapter.Entry(4, label, component, null, icon, null, 0);
                entry.inputId = inputId;
                entries.add(entry);
            }
        }
        // Folder members move into folderApps and leave the grid; each visible folder becomes one
        // tile.
        if (folders != null) {
            // Apps inside folders leave the dock; each folder gets a tile instead.
            adapter.folderApps.clear();
            // Only app and card entries are kept as folder contents.
            for (AppAdapter.Entry entry : entries) {
                if (folderComponents.contains(entry.component.flattenToShortString())) {
                    int kind = entry.kind;
                    if (kind == 0 || kind == 2) {
                        adapter.folderApps.put(entry.component.flattenToShortString(), entry);
                    }
                }
            }
            // Members are removed from the grid.
            entries.removeIf(entry -> folderComponents.contains(entry.component.flattenToShortString()));
            // Each folder key becomes a tile unless hidden.
            Iterator<String> folderKeys = folders.keys();
            while (folderKeys.hasNext()) {
                String folderKey = folderKeys.next();
                // Hidden folders get no tile.
                if (Lunar.hidden(adapter.ctx, folderKey)) {
                    continue;
                }
                String label = Lunar.name(adapter.ctx, folderKey, folders.optJSONObject(folderKey).optString("name"));
                ComponentName component = ComponentName.unflattenFromString(folderKey);
                Drawable icon = adapter.ctx.getDrawable(R.drawable.ic_desktop_folder);
                // Kind 5 with the folder icon.
                entries.add(new AppAdapter.Entry(5, label, component, null, icon, null, 0));
            }
        }
        // Saved ranks and other order rules come from the adapter's comparator.
        Collections.sort(entries, new SortOrderComparator(adapter, 0));
        // The home settings tile goes after sorting, so it follows the sorted tiles.
        if (adapter.showHomeSettings
                && packageManager.resolveActivity(new Intent("android.settings.HOME_SETTINGS"), 0) != null) {
            String label = adapter.ctx.getString(R.string.home_settings);
            ComponentName component = new ComponentName(adapter.ctx, HomeSettingsActivity.class);
            Drawable icon = adapter.ctx.getDrawable(R.drawable.ic_home_settings);
            // Kind 1, the home settings tile.
            entries.add(new AppAdapter.Entry(1, label, component, null, icon, null, 0));
        }
        // Everything past the first 30 tiles goes to the "more apps" overflow
        adapter.overflowItems.clear();
        // Example: 35 entries with overflow on → 30 stay and 5 go to the library overflow.
        if (adapter.moreAppsEnabled && entries.size() > 30) {
            adapter.overflowItems.addAll(entries.subList(30, entries.size()));
            entries.subList(30, entries.size()).clear();
        }
        // Packages inside folders that still have a tile after the cut.
        adapter.visibleFolderPackages.clear();
        // Only folder tiles in the visible entries count.
        if (folders != null) {
            for (AppAdapter.Entry entry : entries) {
                if (entry.kind != 5) {
                    continue;
                }
                JSONObject folder = folders.optJSONObject(entry.component.flattenToShortString());
                JSONArray apps = folder == null ? null : folder.optJSONArray("apps");
                if (apps != null) {
                    for (int i = 0; i < apps.length(); i++) {
                        ComponentName component = ComponentName.unflattenFromString(apps.optString(i));
                        if (component != null) {
                            adapter.visibleFolderPackages.add(component.getPackageName());
                        }
                    }
                }
            }
        }
        // Count the leading tiles that belong to the dock
        adapter.docked = 0;
        // The dock is the leading run of docked entries; the first entry that isn't docked ends
        // it.
        while (adapter.docked < entries.size()) {
            AppAdapter.Entry entry = entries.get(adapter.docked);
            boolean inDock;
            // Without a saved count, favourites decide.
            if (adapter.savedDocked < 0) {
                inDock = adapter.favourites.contains(entry.pkg);
            } else {
                // With one, a rank below the count docks. Example: saved count 3 and ranks A 0, B
                // 1, C 2, D 3; entries [A, B, D, …] → 2 docked, since D ranks 3.
                Integer rank = (Integer) adapter.savedRanks.get(entry.component.flattenToShortString());
                inDock = rank != null && rank.intValue() < adapter.savedDocked;
            }
            if (!inDock) {
                break;
            }
            adapter.docked++;
        }
        // Placeholders fill a partly filled dock.
        int emptySlots;
        // Not during a reorder, and only with the dock row.
        if (adapter.dockRow && !adapter.reordering) {
            int docked = adapter.docked;
            int dockSize = adapter.dockSize;
            int size = entries.size();
            // Only when fill is off, some but not all slots are docked, and more entries follow.
            // Example: dock size 4, 2 docked, 10 entries → 2 empty slots.
            if (!adapter.fillDock && docked > 0 && docked < dockSize && size > docked) {
                emptySlots = dockSize - docked;
            } else {
                emptySlots = 0;
            }
        } else {
            emptySlots = 0;
        }
        adapter.emptySlots = emptySlots;
        // Placeholders go right after the docked entries, named by slot number.
        for (int slot = 0; slot < adapter.emptySlots; slot++) {
            ComponentName component = new ComponentName(adapter.ctx, "empty-dock-slot-" + slot);
            // Kind 3 with an empty label and no art.
            entries.add(adapter.docked + slot, new AppAdapter.Entry(3, "", component, null, null, null, 0));
        }
        // The items are replaced as a whole, and the adapter notified once.
        adapter.items.clear();
        adapter.items.addAll(entries);
        adapter.notifyDataSetChanged();
        // The library button follows the new overflow.
        View btnLibraryTop = this.btnLibraryTop;
        if (btnLibraryTop != null) {
            btnLibraryTop.setVisibility(libraryTopConfigured && !this.adapter.overflowItems.isEmpty()
                    ? View.VISIBLE : View.GONE);
        }
        // The focus memory from before the rebuild is put back.
        lastFocusedKey = keepKey;
        lastFocused = keepPosition;
        int sequence = this.packageSequence;
        // The sequence after this rebuild, so onResume only sees changes made later.
        ChangedPackages changedPackages = getPackageManager().getChangedPackages(sequence);
        this.packageSequence = changedPackages != null ? changedPackages.getSequenceNumber() : sequence;
    }


    // Restart the idle countdown; it only runs without a pond while the
    // header is resumed and the window has focus.
    public final void restartIdleScreensaver() {
        // Called from key and focus callbacks that can run before onCreate built the views.
        if (root == null) return;
        // Any earlier countdown is removed first, so only one is pending.
        root.removeCallbacks(showIdleScreensaver);
        // Counts down only without pond, while resumed and with window focus.
        if (pond == null && headerResumed && hasWindowFocus()) {
            long now = SystemClock.elapsedRealtime();
            int minutes = ScreensaverIdle.minutes(screensaverMinutes);
            // 0 minutes turns the screensaver off.
            screensaverIdle.active = minutes > 0;
            // The deadline is minutes from now: 2 minutes gives 120,000 ms.
            screensaverIdle.deadline = minutes * 60000L + now;
            // The wait is the time left to the deadline, at least 0.
            long wait = screensaverIdle.active
                ? Math.max(0L, screensaverIdle.deadline - SystemClock.elapsedRealtime())
                : -1L;
            // An inactive countdown posts nothing.
            if (wait >= 0) root.postDelayed(showIdleScreensaver, wait);
        } else {
            screensaverIdle.active = false;
        }
    }


    /**
     * The glow bitmap is built once and tinted with each new colour.
     */
    public final void setAmbient(int c) {
        // The same colour with a background already built changes nothing.
        if (c == ambientColor && ambient.getBackground() != null) return;
        ambientColor = c;
        // The gradient bitmap is colour-independent, built once and re-tinted.
        android.graphics.drawable.BitmapDrawable d =
            (android.graphics.drawable.BitmapDrawable) ambient.getBackground();
        // The style is decided when the bitmap is first built; later calls only tint.
        if (d == null) {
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
                g.drawRect(0, 0, w, h, p);
                p.setShader(new RadialGradient(w * 0.5f, -h * 0.25f, w * 0.55f,
                    new int[]{0x40FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            } else {
                // Glow centred in the upper left part of the screen.
                p.setShader(new RadialGradient(w * 0.32f, h * 0.42f, w * 0.62f,
                    new int[]{0x5CFFFFFF, 0x26FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            }
            // Draws the last shader over the whole texture.
            g.drawRect(0, 0, w, h, p);
            d = new android.graphics.drawable.BitmapDrawable(getResources(), b);
            // FILL stretches the 480×270 texture over the view.
            d.setGravity(Gravity.FILL);
            ambient.setBackground(d);
        }
        // Tint with the colour made opaque.
        d.setTint(0xFF000000 | c);
    }


    /**
     * Wallpapers are used only without a pond.
     */
    public final void setUpWallpapers(Config cfg) {
        wallpaperPlayer = new WallpaperPlayer(this, root, cfg);
        // The remote wallpaper asks the local player whether a local image is on screen.
        RemoteWallpaper wallpaper = remoteWallpaper = new RemoteWallpaper(this, root, cfg,
            wallpaperPlayer::showsLocalImage);
        // The remote wallpaper reacts when the local image changes.
        wallpaperPlayer.onImageChanged = new RemoteWallpaperTask(wallpaper, 0);
    }


    /**
     * Shows at most one card prompt, and only when nothing else on screen is in the way.
     */
    public final void showCardPrompt() {
        // Every condition must hold: cards on and present, tiles ready, prompts not paused, no
        // prompt open, window focus, not finishing, not reordering and the module not broken.
        if (!moduleCards || !tilesReady || promptsPaused || cardPrompt != null
            || !hasWindowFocus() || isFinishing() || reordering
            || cards.isEmpty() || Shamsi.broken) return;
        // One pending card at a time; its Show or Keep records the decision (CardDecisionClickListener).
        Shamsi.run(new MainActivityCardActions.FirstCard(this), null);
        // Counts the prompt only if one actually opened.
        if (cardPrompt != null) TvMetrics.action(this, "module_prompt_show");
    }


    // Inputs popup, anchored to the inputs or the settings button.
    public final void showInputs() {
        // Counted once per open.
        TvMetrics.action(this, "open_inputs");
        // Coocaa firmware lists its sources separately.
        List<CoocaaSources.Source> cc =
            coocaaSources ? CoocaaSources.list(this)
                : java.util.Collections.emptyList();
        // Without coocaa sources or Live TV, hand off to the TV's own panel.
        if (cc.isEmpty() && !sourcePanelService.isEmpty()
            && liveTvIntent() == null) { openSourcePanel(); return; }
        // The inputs button is the anchor when visible; otherwise the settings button.
        View anchor = (!topMenu && btnInputs.getVisibility() == View.VISIBLE)
            ? btnInputs : findViewById(R.id.btnSettings);
        // The anchor side decides the open direction at the end.
        boolean settingsAnchor = anchor != btnInputs;
        View content = getLayoutInflater().inflate(
            R.layout.popup_inputs, root, false);
        LinearLayout rows = content.findViewById(R.id.rows);
        // At least the anchor's width, and no less than 150 dp.
        int minWidth = Math.max(anchor.getWidth(), (int) (150 * density));
        // The popup is the open one from here, even if it never shows.
        PopupWindow popup = glassPopup(content, minWidth);

        // Inputs come from the TV input manager; without it, only the other sources below are
        // listed.
        TvInputManager tim = (TvInputManager)
            getSystemService(Context.TV_INPUT_SERVICE);
        // Rows hidden behind the "more inputs" row.
        ArrayList<View> extra = new ArrayList<>();
        // A Live TV id equal to the channels URI means "any tuner".
        boolean channelsUri = TvContract.Channels.CONTENT_URI.toString()
            .equals(liveTvInputId);

        // If several HDMI inputs all report connected, the states are not
        // trusted and the rows show no state.
        // For Live TV, prefer HW ids, then ids that are not analog.
        String liveTv = null;
        // Everything that reads the input list runs only with the manager.
        if (tim != null) {
            // Copied before sorting, so the manager's list is left untouched; rows list HDMI
            // inputs first, then follow a case-insensitive label order.
            List<TvInputInfo> inputs = new ArrayList<>(tim.getTvInputList());
            // The comparator puts HDMI first, then case-insensitive label order.
            Collections.sort(inputs, new SortOrderComparator(this, 2));
            // The ids of all inputs, so parents can be recognised.
            java.util.Set<String> parentIds = new java.util.HashSet<>();
            for (TvInputInfo input : inputs) parentIds.add(input.getId());
            // Visible passthrough children grouped by a parent that is in the list.
            java.util.Map<String, List<TvInputInfo>> passthroughByParent =
                new java.util.HashMap<>();
            // Children of parents not in the list stay top-level inputs.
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
            // Counts top-level HDMI passthrough inputs and how many of them report connected.
            int hdmi = 0;
            int connected = 0;
            // Children are left out of the count.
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
            // More than one HDMI input, all reporting connected, counts as untrustworthy, and no
            // HDMI row shows a state.
            boolean allHdmiConnected = hdmi > 1 && connected == hdmi;
            // The best Live TV tuner so far: HW ids first, then ids without "analog", then the
            // smaller id.
            boolean liveTvHw = false;
            boolean liveTvAnalog = false;
            boolean addedSeparator = false;
            // Every input, not only passthrough ones, is checked for the Live TV tuner.
            for (TvInputInfo input : inputs) {
                if (input.getType() == TvInputInfo.TYPE_TUNER
                    && (input.getServiceInfo().applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
                    && (liveTvInputId.isEmpty() || channelsUri
                    || liveTvInputId.equals(input.getId()))) {
                    // Example: "a/HW2" beats "b/.Tuner"; between "a/HW2" and "b/HW1" the smaller
                    // string, "a/HW2", wins.
                    boolean hw = input.getId().matches(".*/HW\\d+$");
                    boolean analog = input.getId().toLowerCase(Locale.ROOT)
                        .contains("analog");
                    // Each test applies only when the earlier ones tie.
                    if (liveTv == null || (hw && !liveTvHw)
                        || (hw == liveTvHw && liveTvAnalog && !analog)
                        || (hw == liveTvHw && analog == liveTvAnalog
                        && input.getId().compareTo(liveTv) < 0)) {
                        liveTv = input.getId();
                        liveTvHw = hw;
                        liveTvAnalog = analog;
                    }
                }
                // Only visible passthrough inputs become rows.
                if (!input.isPassthroughInput() || input.isHidden(this)) {
                    continue;
                }
                // Inputs mapped to -1 are left out.
                if (Integer.valueOf(-1)
                    .equals(mappedSource(input.getId()))) continue;
                // Child inputs are listed under their parent.
                boolean childInput = input.getParentId() != null
                    && parentIds.contains(input.getParentId());
                // Children are listed as rows under their parent, not on their own.
                if (childInput) continue;
                // A missing label falls back to the id.
                CharSequence rawLabel = input.loadLabel(this);
                // base is the plain label used on every row.
                String base = rawLabel == null ? input.getId()
                    : rawLabel.toString();
                // HDMI labels get an "HDMI " prefix when they lack the word: "1" becomes "HDMI 1".
                boolean hdmiInput =
                    input.getType() == TvInputInfo.TYPE_HDMI;
                // The check is case-insensitive.
                if (hdmiInput &&
                    !base.toUpperCase(Locale.ROOT).contains("HDMI"))
                    base = "HDMI " + base;
                // A custom label equal to the base adds nothing.
                String custom = Shamsi.tidy(input.loadCustomLabel(this));
                // A custom label is shown before the base, separated by a dot.
                boolean hasCustom = custom != null && custom.length() > 0
                    && !custom.equals(base);
                // One separator before the first non-HDMI input, when rows already exist.
                if (!hdmiInput && rows.getChildCount() > 0 && !addedSeparator) {
                    // Hidden behind "more inputs" with connected-only listing.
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
                // A parent with children shows one row per child instead of its own.
                if (children != null) {
                    for (TvInputInfo child : children) {
                        String childLabel = Shamsi.tidy(child.loadCustomLabel(this));
                        // Child custom label first, then the parent's custom label, then the
                        // child's own label.
                        CharSequence displayChild = childLabel != null && childLabel.length() != 0
                            ? childLabel : hasCustom ? custom : child.loadLabel(this);
                        // An empty child name leaves just the base.
                        String text = displayChild == null || displayChild.length() == 0
                            ? base : displayChild + " · " + base;
                        String inputId = child.getId();
                        // Untrusted HDMI states show as −1, i.e. no state.
                        int state = allHdmiConnected ? -1 : tim.getInputState(inputId);
                        // Child rows share the input icon.
                        View row = addInputRow(rows, popup, R.drawable.ic_input, text, state,
                            () -> openInput(inputId));
                        // Connected-only hides children whose state is known and not connected.
                        if (inputsConnectedOnly
                            && state != -1
                            && state != TvInputManager.INPUT_STATE_CONNECTED) {
                            row.setVisibility(View.GONE);
                            extra.add(row);
                        }
                    }
                    continue;
                }
                // A top-level input's text: the custom label and the base, or the base alone.
                String text = hasCustom ? custom + " \u00b7 " + base : base;
                String inputId = input.getId();
                // Only trusted HDMI inputs show a state.
                int state = hdmiInput && !allHdmiConnected ? tim.getInputState(inputId) : -1;
                View row = addInputRow(rows, popup, hdmiInput ? R.drawable.ic_input : R.drawable.ic_av, text, state,
                    () -> openInput(inputId));
                // Connected-only hides every non-HDMI input and HDMI inputs known not to be
                // connected.
                if (inputsConnectedOnly && (!hdmiInput
                    || state != -1
                    && state != TvInputManager.INPUT_STATE_CONNECTED)) {
                    row.setVisibility(View.GONE);
                    extra.add(row);
                }
            }
        }
        // Any hidden rows get a final "more inputs" row that reveals them.
        if (!extra.isEmpty()) {
            View more = getLayoutInflater().inflate(
                R.layout.item_input, rows, false);
            ((ImageView) more.findViewById(R.id.icon))
                .setImageResource(R.drawable.ic_input);
            ((TextView) more.findViewById(R.id.title))
                .setText(R.string.more_inputs);
            more.findViewById(R.id.status).setVisibility(View.GONE);
            more.findViewById(R.id.dot).setVisibility(View.GONE);
            // Clicking shows the hidden rows and removes itself.
            more.setOnClickListener(u -> {
                for (View v : extra) v.setVisibility(View.VISIBLE);
                rows.removeView(more);
            });
            rows.addView(more);
        }
        // The separately listed sources from CoocaaSources are used only when nothing else was
        // listed.
        if (rows.getChildCount() == 0) {
            // Each source gets a row without a state.
            for (CoocaaSources.Source s : cc) {
                // Icons by source name: "HDMI" input, "VOD" Live TV, others AV.
                int icon = "HDMI".equals(s.name) ? R.drawable.ic_input
                    : "VOD".equals(s.name) ? R.drawable.ic_livetv
                    : R.drawable.ic_av;
                // The row switches to the source through a deferred action.
                Runnable act = new MainActivityDeferredActions.GotoSource(this, s);
                addInputRow(rows, popup, icon, s.label, -1, act);
            }
        }
        // No listed inputs either: the TV's own panel is still better than
        // a dead end.
        if (rows.getChildCount() == 0 && !sourcePanelService.isEmpty())
            addInputRow(rows, popup, R.drawable.ic_input,
                getString(R.string.inputs), -1,
                this::openSourcePanel);
        // Live TV goes after the inputs when it resolves.
        Intent tv = liveTvIntent();
        // A found tuner can make Live TV open straight on it.
        if (tv != null && liveTv != null) {
            // A specific configured input id opens that tuner's channel list; otherwise the
            // passthrough channel URI of the tuner.
            boolean direct = !liveTvInputId.isEmpty() && !channelsUri;
            // The intent is aimed at the Live TV package.
            Intent directIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(direct
                    ? TvContract.buildChannelsUriForInput(liveTv)
                    : TvContract.buildChannelUriForPassthroughInput(liveTv),
                    direct ? "vnd.android.cursor.dir/channel"
                    : "vnd.android.cursor.item/channel")
                .setPackage(liveTvPkg);
            // Resolved to see whether that package handles it.
            ComponentName directActivity =
                directIntent.resolveActivity(getPackageManager());
            // Only when the TV app handles the input intent does it replace
            // the default Live TV intent.
            if (directActivity != null) {
                // The channels URI setting opens the whole channel list in the resolved activity.
                tv = channelsUri
                    ? new Intent(Intent.ACTION_VIEW)
                    .setData(TvContract.Channels.CONTENT_URI)
                    .setComponent(directActivity)
                    : directIntent;
            }
        }
        // The Live TV row goes last, after a separator when other rows exist.
        if (tv != null) {
            // A separator only when other rows precede.
            if (rows.getChildCount() > 0) addSeparator(rows);
            // An effectively final copy for the lambda.
            Intent live = tv;
            addInputRow(rows, popup, R.drawable.ic_livetv,
                getString(R.string.live_tv),
                -1,
                () -> startActivity(live));
        }
        // With nothing to list, the popup is never shown, nor kept as the open one.
        if (rows.getChildCount() == 0) {
            // The popup was never shown, so it is released here.
            if (openPopup == popup) openPopup = null;
            Toast.makeText(this, R.string.no_inputs, Toast.LENGTH_SHORT).show();
            return;
        }
        // Measured unconstrained to get the natural width.
        content.measure(View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED);
        // Width between minWidth and 360 dp. Example at density 2: natural 900 → 720; natural 200
        // with minWidth 300 → 300.
        popup.setWidth(Math.max(minWidth,
            Math.min(content.getMeasuredWidth(), (int) (360 * density))));
        // Open direction depends on the menu bar side and on the anchor.
        int openGravity = getResources().getBoolean(R.bool.rtl_menu_bar)
            != settingsAnchor ? Gravity.END : Gravity.START;
        dropIn(popup, content, anchor, openGravity);
        // The first visible, focusable row takes focus; hidden rows are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View c = rows.getChildAt(i);
            if (c.getVisibility() == View.VISIBLE && c.isFocusable()) {
                c.requestFocus();
                break;
            }
        }
    }


    /**
     * Starts the reorder that settings asked for, once tiles are ready and the window has focus.
     */
    public final void startPendingSettingsReorder() {
        if (settingsRecreationPending || !tilesReady || !hasWindowFocus()
            || isFinishing()) return;
        // The extra onActivityResult put on the intent.
        Intent next = getIntent();
        if (!next.getBooleanExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS", false)) return;
        // Removed first, so it starts only once.
        next.removeExtra("com.daldano.tv.extra.REORDER_FROM_SETTINGS");
        // Starts the reorder.
        toggleReorder();
    }


    /**
     * Canceled and dropped, so later tone changes start from a clean state.
     */
    public final void stopAmbientAnimation() {
        if (ambientAnimator == null) return;
        ambientAnimator.cancel();
        ambientAnimator = null;
    }


    /**
     * Alpha for a tile position during moves and dock edits.
     */
    public final float tileAlpha(int position) {
        // While carrying, only the carried tile is bright; NO_POSITION and all others get 0.45.
        if (movingKey != null)
            return position == RecyclerView.NO_POSITION
                || !movingKey.equals(adapter.keyAt(position)) ? 0.45f : 1f;
        // During slot-first dock editing, dock tiles other than the chosen slot are dimmed.
        if (dockEditSlot >= 0 && position >= 0 &&
            position < COLUMNS && position != dockEditSlot) return 0.45f;
        return 1f;
    }


    /**
     * Toggles a session: ends an open one, or starts one and focuses a movable tile.
     */
    public final void toggleReorder() {
        if (reordering) endReorder();
        else if (beginReorder()) {
            // Clamped to the movable tiles, e.g. lastFocused 12 with 8 movable → 7.
            focusTile(Math.max(0, Math.min(lastFocused,
                adapter.movableCount() - 1)));
            Toast.makeText(this, R.string.reorder_hint,
                Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Puts the app at appPosition into dockSlot and ends the edit.
     */
    public final void swapIntoDock(int dockSlot, int appPosition) {
        // Read before the swap, since afterwards dockSlot holds the item that was at appPosition.
        String key = adapter.keyAt(dockSlot);
        // Equal positions skip the moves; the edit still ends.
        if (appPosition != dockSlot) {
            // Two moves make the swap; endReorder below saves the new order.
            keepScroll(new MoveAppTask(this, appPosition, dockSlot, key));
            // The chosen app, now in the slot, counts as docked.
            dockInSession.add(adapter.keyAt(dockSlot));
            // The replaced key leaves the dock only when it went to a position outside it.
            if (appPosition >= COLUMNS) dockInSession.remove(key);
        }
        // Ends the session, which saves the new order.
        endReorder();
        // Focus returns to the slot after the change is laid out.
        grid.postOnAnimation(new Runnable() {
            public void run() {
                focusTile(dockSlot);
            }
        });
    }


  /**
   * Writes a state word for each card row of the given list.
   */
  public final void updateCardStates(LinearLayout layout) {
    // Cards picked to show now, for telling "shown" from "over limit".
    List<?> shown = Cards.shown(cards);
    for (int i = 0; i < layout.getChildCount(); i++) {
      View row = layout.getChildAt(i);
      // Rows are tagged with the package of the card they show.
      Cards.Card card = null;
      // A row without a String tag, or with a tag matching no card, gets an empty state.
      if (row.getTag() instanceof String) {
        String pkg = (String) row.getTag();
        for (Cards.Card c : cards) {
          if (c.pkg.equals(pkg)) {
            card = c;
            break;
          }
        }
      }
      // Each row must hold a state view.
      TextView stateView = row.findViewById(R.id.state);
      String state;
      // No card: the state is cleared.
      if (card == null) {
        state = "";
      } else {
        // The cases follow the states of Cards.Card: 1 new, 2 new key, 3 new label, 4 shown,
        // 5 hidden.
        switch (card.state) {
          case 2:
            state = getString(R.string.card_state_new_key);
            break;
          case 3:
            state = getString(R.string.card_state_new_label);
            break;
          case 4:
            // A shown card reads "shown" if it is among the picked cards and "over limit" if not.
            state = getString(shown.contains(card)
                ? R.string.card_state_shown : R.string.card_state_over_limit);
            break;
          case 5:
            state = getString(R.string.card_state_hidden);
            break;
          default:
            state = getString(R.string.card_state_new);
            break;
        }
      }
      stateView.setText(state);
    }
  }


  /**
   * Shows the clock only once the system time has passed a fixed threshold.
   */
  public final void updateClockVisibility() {
    // Hide the clock until the system time looks set; check again every second.
    boolean timeKnown = System.currentTimeMillis() >= 1735689600000L;
    // INVISIBLE keeps the clock's space in the layout while hidden.
    clockBlock.setVisibility(timeKnown ? View.VISIBLE : View.INVISIBLE);
    // Any earlier retry is removed, so only one is pending.
    handler.removeCallbacks(clockCheck);
    if (timeKnown) {
      updateGreeting();
    } else {
      // Retries every second until the time passes the threshold.
      handler.postDelayed(clockCheck, 1000);
    }
  }


  /**
   * Builds the greeting line and, when enabled, the Solar Hijri and lunisolar date lines.
   */
  public final void updateGreeting() {
    // The greeting is picked by the hour, 0 to 23, in the device's time zone.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // The app's first locale decides the day-part boundaries.
    Locale locale = getResources().getConfiguration().getLocales().get(0);
    String lang = locale.getLanguage();
    String country = locale.getCountry();
    int g;
    // Indonesian ("in" or "id"): morning before 10, afternoon before 15, evening before 18, then
    // night. Example: 15:30 → evening.
    if ("in".equals(lang) || "id".equals(lang)) {
      g = hour < 10
              ? R.string.good_morning
              : hour < 15
                  ? R.string.good_afternoon
                  : hour < 18 ? R.string.good_evening : R.string.good_night;
    } else if (("es".equals(lang) && "ES".equals(country))
        || "ca".equals(lang)) {
      // Spanish in Spain and Catalan: night before 6, morning before 12, afternoon before 21,
      // night after. Example: 21:00 → night.
      g = hour < 6
              ? R.string.good_night
              : hour < 12
                  ? R.string.good_morning
                  : hour < 21 ? R.string.good_afternoon : R.string.good_night;
    } else if ("da".equals(lang)) {
      // Danish adds a forenoon from 11 to 12. Example: 11:30 → forenoon.
      g = hour < 5
              ? R.string.good_night
              : hour < 11
                  ? R.string.good_morning
                  : hour < 12
                      ? R.string.good_forenoon
                      : hour < 18 ? R.string.good_afternoon
                              : hour < 22 ? R.string.good_evening
                                          : R.string.good_night;
    } else {
      // Other locales: night before 5, morning before 12, afternoon before 17, evening before 22.
      // Example: 17:00 → evening.
      g = hour < 5
              ? R.string.good_night
              : hour < 12
                  ? R.string.good_morning
                  : hour < 17
                      ? R.string.good_afternoon
                      : hour < 22 ? R.string.good_evening : R.string.good_night;
    }
    // Festive greeting replaces the normal line entirely (never appended).
    String festiveLine = "";
    // A festive greeting comes from the festival's own text, then from two named festivals; others
    // have none.
    if (festive) {
      Resources res = getResources();
      // The festival's own text wins.
      if (!festival.greeting.isEmpty()) {
        festiveLine = festival.greeting;
      } else if (festival.name.equals("dussehra")) {
        festiveLine = res.getString(R.string.festival_dussehra_greeting);
      } else if (festival.name.equals("diwali")) {
        festiveLine = res.getString(R.string.festival_diwali_greeting);
      }
    }
    // Compact header: the app name only, with "TV" in the accent blue.
    boolean compact =
        getResources().getBoolean(R.bool.compact_header_icons);
    // The compact header shows the fixed app name styled in place of the greeting.
    if (compact) {
      SpannableString s = new SpannableString("DaldaNo");
      // Characters 3 to 5 of "DaldaNo" are "TV".
      s.setSpan(new ForegroundColorSpan(0xFF69B9F0), 3, 5,
          android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      greeting.setAllCaps(false);
      greeting.setLetterSpacing(-0.035f);
      greeting.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      greeting.setTextSize(26.4f);
      greeting.setTextColor(0xFFF5F5F7);
      greeting.setText(s);
      greeting.setContentDescription("DaldaNo");
    } else {
      // The festive line replaces the normal greeting whenever there is one.
      if (!festiveLine.isEmpty()) {
        greeting.setText(festiveLine);
        // Tint the line in the festival accent, 25% toward white.
        // `accent == 0` means "no override" → a default amber.
        int a = festival.accent == 0 ? 0xFFFFB23C : festival.accent;
        // Each channel moves a quarter of the way to 255. Example: amber 0xFFFFB23C → red 255,
        // green 178 + 19 = 197, blue 60 + 48 = 108, i.e. 0xFFFFC56C.
        int r = (a >> 16) & 0xFF;
        int gr = (a >> 8) & 0xFF;
        int b = a & 0xFF;
        // The tint is opaque whatever the accent's alpha.
        int tint = 0xFF000000
            | ((r + (int) ((255 - r) * 0.25f)) << 16)
            | ((gr + (int) ((255 - gr) * 0.25f)) << 8)
            | (b + (int) ((255 - b) * 0.25f));
        greeting.setTextColor(tint);
      } else {
        greeting.setText(
            greetingName.isEmpty() ? getString(g)
                                   : getString(R.string.greeting_with_name,
                                        getString(g), greetingName));
        greeting.setTextColor(greetingColor);
      }
    }
    // The Solar Hijri line is computed from today's Gregorian date.
    if (shamsi) {
      // Gregorian → Solar Hijri (Jalali) date.
      Resources res = getResources();
      Calendar c = Calendar.getInstance();
      // MONTH is 0-based, so it indexes the table directly.
      int gy = c.get(Calendar.YEAR);
      int gm = c.get(Calendar.MONTH); // 0-based
      int gd = c.get(Calendar.DAY_OF_MONTH);
      // Days before each month in a non-leap Gregorian year.
      int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
      // gy2 moves January and February into the previous count, so a leap day of this year is
      // counted only from March.
      int gy2 = gm + 1 > 2 ? gy + 1 : gy;
      // days counts days from a fixed origin, with leap-day corrections on the 4-, 100- and
      // 400-year rules.
      int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100
          + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm];
      // Whole cycles of 12053 days and then 1461 days are taken off, each adding its years to jy.
      int jy = -1595 + 33 * (days / 12053);
      days %= 12053;
      jy += 4 * (days / 1461);
      days %= 1461;
      // Past 365 days into the 1461-day cycle, the remainder is split into whole years and a day
      // of year.
      if (days > 365) {
        jy += (days - 1) / 365;
        days = (days - 1) % 365;
      }
      int jm;
      int jd;
      // The first 186 days are six 31-day months, the rest 30-day months. Example: days 40 → month
      // 2, day 10; days 200 → month 7, day 15.
      if (days < 186) {
        jm = 1 + days / 31;
        jd = 1 + days % 31;
      } else {
        jm = 7 + (days - 186) / 30;
        jd = 1 + (days - 186) % 30;
      }
      // Day, month name and year, in that order.
      shamsiDate.setText(jd + " " + res.getString(Shamsi.MONTHS[jm - 1]) + " " + jy);
    }
    // The lunisolar line uses the configured hour offset.
    if (lunar) {
      // Gregorian → lunisolar date in the configured time zone offset.
      Resources res = getResources();
      Calendar c = Calendar.getInstance();
      int dd = c.get(Calendar.DAY_OF_MONTH);
      int mm = c.get(Calendar.MONTH) + 1;
      int yy = c.get(Calendar.YEAR);
      // The offset, in hours, is passed as a double.
      double tz = lunarOffset;
      // Day number of today's date.
      long dayNumber = Lunar.jdFromDate(dd, mm, yy);
      // An estimate of the index of the latest new moon, from the mean length of a lunar month.
      int k = (int) Math.floor((dayNumber - 2415021.076998695) / 29.530588853) + 1;
      long monthStart = Lunar.newMoonDay(k, tz);
      // The estimate can be one too high; stepping back until the new moon falls on or before
      // today fixes it.
      while (monthStart > dayNumber) {
        k--;
        monthStart = Lunar.newMoonDay(k, tz);
      }
      // Starts of month 11 that bracket today: a11 before it and b11 after.
      long a11 = Lunar.lunarMonth11(yy, tz);
      long b11;
      // If this year's month 11 is still ahead, it becomes b11 and last year's becomes a11.
      if (a11 >= monthStart) {
        b11 = a11;
        a11 = Lunar.lunarMonth11(yy - 1, tz);
      } else {
        yy++;
        b11 = Lunar.lunarMonth11(yy, tz);
      }
      // Day of the lunar month, 1 on the new moon.
      int lunarDay = (int) (dayNumber - monthStart + 1L);
      // Months since a11; month 11 plus that, wrapped to 1–12 below.
      int diff = (int) Math.floor((monthStart - a11) / 29.0);
      int lunarMonth = diff + 11;
      int leap = 0;
      // Over 365 days between the month-11 starts means 13 months, one of them a leap month.
      if (b11 - a11 > 365L) {
        // Leap year: find the month without a change of solar term.
        int k11 = (int) Math.floor((a11 - 2415021.076998695) / 29.530588853 + 0.5);
        // The leap month is the first whose new moon has the same sun longitude value as the one
        // before, scanning at most 13 months.
        int last = Lunar.sunLongitude(Lunar.newMoonDay(k11 + 1, tz), tz);
        int leapOffset = 1;
        // The loop ends at an equal longitude or after 13 steps.
        while (true) {
          int next = leapOffset + 1;
          int arc = Lunar.sunLongitude(Lunar.newMoonDay(k11 + next, tz), tz);
          // next ≥ 14 caps the scan.
          if (arc == last || next >= 14) {
            break;
          }
          last = arc;
          leapOffset = next;
        }
        // Months from the leap month on count one less; the leap month itself is marked.
        if (diff >= leapOffset) {
          lunarMonth = diff + 10;
          if (diff == leapOffset) {
            leap = 1;
          }
        }
      }
      // Wrapping: 13 becomes 1.
      if (lunarMonth > 12) {
        lunarMonth -= 12;
      }
      // Months 11 and 12 early in the count belong to the previous lunar year.
      int lunarYear = lunarMonth >= 11 && diff < 4 ? yy - 1 : yy;
      // A leap month uses its own format.
      String month = leap == 1
          ? res.getString(R.string.lunar_month_leap, lunarMonth)
          : String.valueOf(lunarMonth);
      // Stem and branch of the year by index: 2024 → stem (2030 mod 10) = 0, branch (2032 mod 12)
      // = 4.
      String year = res.getString(R.string.lunar_year,
          res.getStringArray(R.array.lunar_stems)[Math.floorMod(lunarYear + 6, 10)],
          res.getStringArray(R.array.lunar_branches)[Math.floorMod(lunarYear + 8, 12)]);
      lunarDate.setText(res.getString(R.string.lunar_date_format, lunarDay, month, year));
    }
  }


  /**
   * Sets the inputs button's visibility and description and drives its signal animation.
   */
  public final void updateInputsButton() {
    // Shown when Live TV, a source panel or separately listed sources exist; passthrough inputs
    // below can also show it.
    boolean show = liveTvIntent() != null || !sourcePanelService.isEmpty()
        || (coocaaSources && !CoocaaSources.list(this).isEmpty());
    // "Connected" = a visible HDMI passthrough input reporting INPUT_STATE_CONNECTED.
    boolean connected = false;
    // Inputs are checked only when the manager is available.
    TvInputManager tim = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
    if (tim != null) {
      try {
        // Any visible passthrough input makes the button show.
        for (TvInputInfo in : tim.getTvInputList()) {
          if (!in.isPassthroughInput() || in.isHidden(this)) {
            continue;
          }
          // Every visible passthrough input counts, not only HDMI.
          show = true;
          // Connected means a visible HDMI passthrough input reporting connected.
          if (in.getType() == TvInputInfo.TYPE_HDMI
              && tim.getInputState(in.getId())
                  == TvInputManager.INPUT_STATE_CONNECTED) {
            connected = true;
          }
        }
      } catch (RuntimeException ignored) {
        // keep current visibility/state if the platform call fails; never crash
      }
    }
    // Compact header: the button shows only while an HDMI input is connected; otherwise it
    // shows whenever any input source exists.
    boolean chipVisible = compactHeaderIcons ? connected : show;
    // The pill setting overrides: with it off, the button stays hidden.
    boolean pill = showInputsPill;
    // GONE frees the button's space in the row.
    btnInputs.setVisibility(
        (pill && chipVisible) ? View.VISIBLE : View.GONE);
    // The pond buttons' anchor may have just changed.
    positionPondButtons();
    btnInputs.setContentDescription(
        getString(compactHeaderIcons ? R.string.hdmi_connected : R.string.inputs)); // a11y: state
    // The signal drawable exists only in the compact header.
    if (inputSignal != null) {
      // Animates only with the pill on, an HDMI input connected, the activity resumed, motion not
      // reduced and animators enabled.
      boolean activeHdmi = pill && connected && headerResumed && !reducedMotion
          && ValueAnimator.areAnimatorsEnabled();
      if (activeHdmi) {
        if (!inputSignal.animator.isStarted()) {
          inputSignal.animator.start();
        }
      } else {
        // Otherwise stopped and reset to a steady frame.
        inputSignal.animator.cancel();
        inputSignal.phase = 0f;
        inputSignal.invalidateSelf(); // one steady frame
      }
    }
  }
}
