package com.daldano.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.RecordTag;
import com.daldano.tv.pond.PondSurface;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Home screen of the launcher.
 */
public class MainActivity extends Activity implements AppAdapter.TileListener {

    public static int COLUMNS = 4;

    public AppAdapter adapter;
    public boolean advancedEffects;
    public View ambient;
    public boolean ambientGlow;
    public boolean animations;
    public boolean appGlow;
    public boolean appLibraryEnabled;
    public boolean bootToLiveTv;
    public View btnInputs;
    public View btnLibraryTop;
    public View btnReorder;
    public TextView btnVpn;
    public TextView btnWifi;
    public ChildLock childLock;
    public boolean cinematic;
    public boolean cinematicWhiteFocus;
    public View clockBlock;
    public boolean compactHeaderIcons;
    public boolean coocaaSources;
    public float density;
    public List dockApps;
    public boolean dockRow;
    public boolean festive;
    public boolean fillDockLeavesSlots;
    public boolean focusOvershoot;
    public GlassView glass;
    public String glowStyle;
    public TextView greeting;
    public int greetingColor;
    public RecyclerView grid;
    public View hero;
    public ImageView heroArt;
    public LinearLayout heroDots;
    public TextView heroMeta;
    public TextView heroName;
    public boolean iconOnlyButtons;
    public String inputAction;
    public InputSignalDrawable inputSignal;
    public List inputSources;
    public String inputUriScheme;
    public boolean inputsConnectedOnly;
    public boolean launcherSettingsButton;
    public boolean libraryTopConfigured;
    public String liveTvAction;
    public String liveTvInputId;
    public String liveTvPkg;
    public boolean lunar;
    public TextView lunarDate;
    public int lunarOffset;
    public boolean moduleCards;
    public boolean openOnStartChoice;
    public PondSurface pond;
    public List raceCalendar;
    public TextView raceHeadline;
    public TextView raceKicker;
    public View racePanel;
    public TextView raceSessions;
    public boolean reducedMotion;
    public FrameLayout root;
    public boolean rtlAppGrid;
    public int screensaverMinutes;
    public boolean settingsKeyPanel;
    public long settingsRevision;
    public boolean shamsi;
    public TextView shamsiDate;
    public boolean showStats;
    public boolean singleRow;
    public SkyView sky;
    public String sourcePanelAction;
    public String sourcePanelExtra;
    public String sourcePanelService;
    public SpringAnimation springX;
    public SpringAnimation springY;
    public TextView stats;
    public boolean tileMenuEnabled;
    public boolean topMenu;
    public String vpnApp;
    public boolean vpnPill;
    public boolean wifiIconOnly;
    public ColorStateList wifiNoInternetTint;
    public ColorStateList wifiOfflineTint;
    public ColorStateList wifiOnlineTint;
    public ColorStateList wifiPlainTint;
    public final ArrayList<View> pondButtons = new ArrayList<>();
    public boolean heroDotsShown = true;
    public float heroArtAlpha = 0.5f;
    public boolean showInputsPill = true;
    public String greetingName = "";
    public int[] settingsKeycodes = new int[0];
    public Festival festival = Festival.NONE;
    public Set hiddenApps = Collections.emptySet();
    public final Handler handler;
    public final ConnectivityManager.NetworkCallback networkCallback;
    public final TvInputManager.TvInputCallback inputCallback;
    public final ConnectivityManager.NetworkCallback vpnCallback;
    public final IntentFilter packageFilter;
    public final BroadcastReceiver packageReceiver;
    public final IntentFilter timeFilter;
    public Map homeAppKeys;
    public final ArrayList<View> topAppButtons;
    public boolean showInputsMenuRow;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        childLock = new ChildLock(this);
        setContentView(R.layout.activity_main);
        density = getResources().getDisplayMetrics().density;

        Config cfg = Config.load(this);
        try {
            Lunar.observed(this);
        } catch (Exception e) {
            Log.w("DaldaNo.Desktop", "Keeping unreadable owner state unchanged");
        }
        homeAppKeys = RemoteKeys.parseAppKeys(cfg.appKeys, String::trim);
        // Restore this launcher's accessibility helpers if Android dropped them
        // from the enabled list. Needs WRITE_SECURE_SETTINGS.
        if (cfg.restoreKeyServices
                && checkSelfPermission(android.Manifest.permission
                        .WRITE_SECURE_SETTINGS)
                        == PackageManager.PERMISSION_GRANTED) {
            try {
                ContentResolver cr = getContentResolver();
                String cur = Settings.Secure.getString(cr,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                ArrayList<ComponentName> have = new ArrayList<>();
                if (cur != null) {
                    // Entries that do not parse as a component are dropped here, so they are not
                    // carried into the rewritten list.
                    for (String s : cur.split(":")) {
                        ComponentName c = ComponentName.unflattenFromString(s);
                        if (c != null) have.add(c);
                    }
                }
                ArrayList<ComponentName> wanted = new ArrayList<>();
                SharedPreferences helpers = getSharedPreferences(
                    "accessibility_helpers", MODE_PRIVATE);
                // Each key in this preferences file is used as a class name inside this package.
                // If the file is empty, nothing is changed.
                for (String k : helpers.getAll().keySet()) {
                    wanted.add(new ComponentName(getPackageName(), k));
                }
                if (!wanted.isEmpty()) {
                    StringBuilder others = new StringBuilder();
                    for (ComponentName s : have) {
                        // Other apps' services keep their original order; only the helpers move to
                        // the end.
                        if (!wanted.contains(s)) {
                            if (others.length() > 0) others.append(':');
                            others.append(s.flattenToShortString());
                        }
                    }
                    StringBuilder fresh = new StringBuilder(others);
                    boolean change = false;
                    for (ComponentName s : wanted) {
                        // A write happens only when at least one helper is missing from the
                        // enabled list. If all helpers are already present, nothing is written,
                        // whatever their order.
                        if (!have.contains(s)) change = true;
                        if (fresh.length() > 0) fresh.append(':');
                        fresh.append(s.flattenToShortString());
                    }
                    if (change) {
                        final ContentResolver work = cr;
                        final String original = cur;
                        final String old = others.toString();
                        final String top = fresh.toString();
                        // Both writes run on a separate "ServiceRepair" thread. The first write
                        // leaves only the other services, with every helper removed. The second
                        // adds the helpers back at the end, so the system sees them switched off
                        // and then on.
                        new Thread(() -> {
                            try {
                                // Off, then on again with the helpers added.
                                Settings.Secure.putString(work,
                                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, old);
                                Settings.Secure.putString(work,
                                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, top);
                            } catch (RuntimeException e) {
                                // If either write throws, the exact string read at the start is
                                // put back, even when it was null.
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

        // This is 0 when no revision has been saved.
        settingsRevision = getSharedPreferences("launcher_settings", MODE_PRIVATE)
            .getLong("settings_revision", 0L);

        // The inputs router stays in its default state unless configured.
        ComponentName router = new ComponentName(this, InputsRequestActivity.class);
        PackageManager pm = getPackageManager();
        int routerState = pm.getComponentEnabledSetting(router);
        int desiredRouterState = cfg.handleViewInputs
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        // The component setting is written only when it differs. The default state falls back to
        // the manifest's value. DONT_KILL_APP keeps this process running.
        if (routerState != desiredRouterState) {
            pm.setComponentEnabledSetting(router, desiredRouterState,
                PackageManager.DONT_KILL_APP);
        }

        settingsKeycodes = cfg.settingsKeycodes;
        settingsKeyPanel = cfg.settingsKeyPanel;

        // This is static, so the most recently created activity sets the column count for every
        // user of COLUMNS.
        COLUMNS = cfg.columns;
        this.animations = cfg.animations;
        // Advanced effects need animations; turning animations off disables them too.
        this.advancedEffects = animations && cfg.advancedEffects;
        this.reducedMotion = cfg.reducedMotion;
        this.dockRow = cfg.dockRow;
        this.singleRow = cfg.singleRow;
        this.focusOvershoot = cfg.focusOvershoot;
        // Seasonal decoration runs until the configured end date.
        festival = cfg.festival;
        // The end date is inclusive: the decoration still shows on that day. A null date means no
        // end. An empty name means no festival.
        festive = !festival.name.isEmpty()
            && (festival.until == null
                || !LocalDate.now().isAfter(festival.until));
        liveTvPkg = cfg.liveTvPackage;
        screensaverMinutes = ScreensaverIdle.minutes(
            getSharedPreferences("launcher_settings", MODE_PRIVATE)
                .getInt("screensaver_minutes", 2));
        bootToLiveTv = cfg.bootToLiveTv;
        openOnStartChoice = cfg.openOnStartChoice;
        liveTvAction = cfg.liveTvAction;
        liveTvInputId = cfg.liveTvInputId;
        appLibraryEnabled = cfg.appLibrary;
        // Both controls must be on for the library button to appear.
        libraryTopConfigured = cfg.libraryButton && cfg.appLibrary;
        tileMenuEnabled = cfg.tileMenu;
        inputAction = cfg.inputAction;
        inputSources = cfg.inputSources;
        inputUriScheme = cfg.inputUriScheme;
        sourcePanelService = cfg.sourcePanelService;
        sourcePanelAction = cfg.sourcePanelAction;
        sourcePanelExtra = cfg.sourcePanelExtra;
        coocaaSources = cfg.coocaaSources;

        root = findViewById(R.id.root);
        root.setBackgroundColor(cfg.backgroundColor);
        // Without this the decorView repaints opaque black on its own.
        getWindow().setBackgroundDrawable(null);
        sky = findViewById(R.id.sky);
        sky.setIntensity(cfg.skyIntensity);

        if (RecordTag._current(this) == 2) {
            ActivityManager fitness = getSystemService(ActivityManager.class);
            if (fitness != null && fitness.getDeviceConfigurationInfo()
                    .reqGlEsVersion >= 0x20000) {
                SharedPreferences prefs = getSharedPreferences("launcher_settings", MODE_PRIVATE);
                int count = PondOption.COUNT.read(prefs);
                int speed = PondOption.SPEED.read(prefs);
                int fps = PondOption.FPS.read(prefs);
                int resolution = PondOption.RESOLUTION.read(prefs);
                // The pond gets the wallpaper setup as a callback and writes changed options back
                // to "launcher_settings".
                pond = new PondSurface(this, count, speed, fps, resolution,
                    () -> setUpWallpapers(cfg),
                    (option, value) -> option.write(prefs, value));
                // Index 0 places the pond beneath every other child of root.
                root.addView(pond, 0,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The pond replaces the sky behind the surface.
                sky.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, R.string.pond_unavailable,
                    Toast.LENGTH_SHORT).show();
            }
        }
        // This runs whenever no pond was created, whether because of the condition above or the GL
        // check.
        if (pond == null) setUpWallpapers(cfg);

        glass = findViewById(R.id.glass);
        glass.setStyle(cfg.glassStyle);
        if (festive) {
            // An accent of 0 means the festival has none, so the default accent is used.
            glass.setAccent(festival.accent == 0 ? 0xFFFFB23C
                : festival.accent);
        }

        ambient = findViewById(R.id.ambient);
        // Without overlapping rendering, alpha is applied per draw call rather than through an
        // offscreen layer.
        ambient.forceHasOverlappingRendering(false);
        // With a pond, both glows are off whatever the config says.
        ambientGlow = pond == null && cfg.ambientGlow;
        appGlow = pond == null && cfg.appGlow;
        if (!ambientGlow) ambient.setVisibility(View.GONE);
        heroName = findViewById(R.id.heroName);
        hero = findViewById(R.id.hero);
        hero.forceHasOverlappingRendering(false);
        heroMeta = findViewById(R.id.heroMeta);
        heroDots = findViewById(R.id.heroDots);
        heroArt  = findViewById(R.id.heroArt);
        cinematic = cfg.cinematicHome;
        glowStyle = cfg.glowStyle;
        heroDotsShown = cfg.cinematicDots;
        cinematicWhiteFocus = cfg.cinematicWhiteFocus;
        // cinematicArt is a percentage, so 40 gives 0.4. With a pond the art is fully hidden.
        heroArtAlpha = pond == null ? cfg.cinematicArt / 100f : 0f;
        if (cinematic) {
            // Bigger and tracked tighter.
            heroName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68f);
            heroName.setLetterSpacing(-0.025f);
            heroMeta.setVisibility(View.INVISIBLE);
            heroDots.setVisibility(heroDotsShown ? View.VISIBLE : View.GONE);
            heroArt.setVisibility(heroArtAlpha > 0f ? View.VISIBLE : View.GONE);
            heroArt.forceHasOverlappingRendering(false);
            if (cfg.cinematicScrim > 0) {
                // A small 480x270 texture, stretched over the screen: a
                // horizontal fade behind the title and a vertical fade
                // toward the bottom.
                View sh = findViewById(R.id.heroScrim);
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
                fade.setGravity(Gravity.FILL);
                // cinematicScrim is a percentage. 50 gives 50 * 255 / 100 = 127 with integer
                // division, and 100 gives 255.
                fade.setAlpha(cfg.cinematicScrim * 255 / 100);
                sh.setBackground(fade);
                sh.setVisibility(View.VISIBLE);
            }
        }
        if (!cfg.dockTitle) hero.setVisibility(View.GONE);
        greeting     = findViewById(R.id.greeting);
        clockBlock  = findViewById(R.id.leftBlock);
        // This is the greeting's colour as laid out, read before any later changes.
        greetingColor = greeting.getCurrentTextColor();
        if (!cfg.showGreeting) greeting.setVisibility(View.GONE);
        if (cfg.headerWhite) {
            ((TextView) findViewById(R.id.date)).setTextColor(0xFFFFFFFF);
            findViewById(R.id.clockDivider).setBackgroundColor(0xFFFFFFFF);
        }

        // With the menu bar mirrored, the clock follows the end of its block.
        if (getResources().getBoolean(R.bool.rtl_menu_bar)) {
            View clockText = findViewById(R.id.clock);
            View clockParent = (View) clockText.getParent();
            View.OnLayoutChangeListener layout = (v, l, t, r, bottom, ol, ot, or, ob) ->
                clockText.setTranslationX(clockParent.getWidth() - clockText.getRight());
            clockText.addOnLayoutChangeListener(layout);
            clockParent.addOnLayoutChangeListener(layout);
        }

        btnWifi   = findViewById(R.id.btnWifi);
        shamsiDate = findViewById(R.id.shamsiDate);
        stats      = findViewById(R.id.stats);
        raceCalendar = cfg.raceCalendar;
        racePanel = findViewById(R.id.racePanel);
        raceKicker = findViewById(R.id.raceKicker);
        raceHeadline = findViewById(R.id.raceHeadline);
        raceSessions = findViewById(R.id.raceSessions);
        showStats  = cfg.showStats;
        inputsConnectedOnly = cfg.inputsConnectedOnly;
        shamsi     = cfg.shamsiDate;
        lunarDate  = findViewById(R.id.lunarDate);
        lunar      = cfg.lunarDate;
        // Without a configured offset the lunar date follows the locale:
        // Korean 9, Vietnamese 7, otherwise 8.
        {
            Locale here = Locale.getDefault();
            int fix = cfg.lunarUtcOffset;
            // A negative value means unset; 0 is a valid offset. For example, a Korean locale
            // gives 9.
            if (fix < 0) {
                String gl = here.getLanguage();
                fix = gl.equals("ko") ? 9
                    : gl.equals("vi") ? 7 : 8;
            }
            lunarOffset = fix;
        }
        if (lunar) lunarDate.setVisibility(View.VISIBLE);
        greetingName = cfg.greetingName;
        if (cfg.dateBelowClock) moveDateBelowClock();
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

        vpnApp = cfg.vpnApp;
        // With the top menu on, the VPN pill is never shown.
        vpnPill = cfg.vpnPill && !cfg.topMenu;
        btnVpn = findViewById(R.id.btnVpn);

        moduleCards = cfg.moduleCards;

        // This copies the config's list into a new set, so changes here do not reach
        // cfg.hiddenApps.
        hiddenApps = new HashSet(cfg.hiddenApps);

        grid = findViewById(R.id.grid);
        // Read before the layout manager is built, which mirrors the grid.
        rtlAppGrid = getResources().getBoolean(R.bool.rtl_app_grid);
        grid.setLayoutManager(new GridLayoutManager(
            this, singleRow ? 1 : COLUMNS, singleRow ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL,
            false) {
            @Override public int getLayoutDirection() {
                // The field is read each time the method is called, not captured when the manager
                // is built.
                return rtlAppGrid ? View.LAYOUT_DIRECTION_RTL : super.getLayoutDirection();
            }
        });
        // Non-app items span the whole row.
        ((GridLayoutManager) grid.getLayoutManager()).setSpanSizeLookup(
            new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // Before the adapter is attached, every position counts as a single-span app tile.
                int type = adapter == null
                    ? AppAdapter.TYPE_APP : adapter.getItemViewType(position);
                return type == AppAdapter.TYPE_APP
                    ? 1 : ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
            }
        });
        grid.setHasFixedSize(true);
        // The home grid runs without an item animator.
        grid.setItemAnimator(null);
        grid.addOnChildAttachStateChangeListener(
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override public void onChildViewAttachedToWindow(View v) { wakeSubtreeForUi(v); }
                @Override public void onChildViewDetachedFromWindow(View v) { }
            });
        if (dockRow) grid.addItemDecoration(new DockDecoration(COLUMNS, density, cinematic,
            cfg.alwaysShowNames, cfg.dockOpacity, cfg.dockGlass, cfg.dockEvenPadding, cfg.dockBand,
            singleRow, cfg.dockBandAll));
        if (cfg.fadeRows) {
            TopFade fade = new TopFade(density * 48);
            // The fade is drawn into its own hardware layer.
            grid.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            grid.addItemDecoration(fade);
        }

        if (animations && !reducedMotion) {
            // Staggered entrance of the tiles.
            Animation enter = AnimationUtils.loadAnimation(this, R.anim.tile_enter);
            grid.setLayoutAnimation(new LayoutAnimationController(enter, 0.06f));
        }

        adapter = new AppAdapter(this, this, COLUMNS, cfg);
        dockApps = cfg.dockApps;
        // This is the inverse of cfg.fillDock.
        fillDockLeavesSlots = !cfg.fillDock;

        File orderFile = new File(getFilesDir(), "order.txt");
        Order order = null;
        try {
            String text = Lunar.text(orderFile);
            if (!text.isEmpty()) order = Order.decode(text);
        } catch (Exception e) {
            Log.w("DaldaNo.Order", "Cannot read owner order", e);
            order = null;
        }
        // A saved order only counts while the dock it was saved with is unchanged.
        HashMap<String, Integer> savedRanks = new HashMap<>();
        // -1 means there is no usable saved order. It stays -1 when the file is empty, cannot be
        // read, or belongs to another dock.
        int savedDocked = -1;
        // The dock key is the dock list joined with commas, so ["a","b"] must match "a,b" exactly.
        // If an app is added, removed or reordered in the dock, the saved ranks and docked count
        // are ignored.
        if (order != null && order.dock.equals(String.join(",", dockApps))) {
            for (int i = 0; i < order.keys.size(); i++) {
                // The rank is the key's position in the saved list. If a key appears twice, the
                // later index wins.
                savedRanks.put((String) order.keys.get(i), i);
            }
            savedDocked = order.docked;
        }
        adapter.savedRanks = savedRanks;
        adapter.savedDocked = savedDocked;
        grid.setAdapter(adapter);
        final int blocks = cfg.rowsBelowDock;
        // The library tile is placed again on every layout of the grid, with the rows-below-dock
        // count captured here.
        grid.addOnLayoutChangeListener((lv, l, t, r, bottom, ol, ot, o, ob) ->
            placeLibraryTile(blocks, cfg));

        // Shows the grid's scrollbar only while it scrolls.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final Runnable hide = () -> grid.setVerticalScrollBarEnabled(false);
            @Override public void onScrolled(RecyclerView v, int dx, int dy) {
                if (!grid.isVerticalScrollBarEnabled()) grid.setVerticalScrollBarEnabled(true);
                // Each scroll restarts the timer, so the scrollbar hides 800 ms after the last
                // movement.
                handler.removeCallbacks(hide);
                handler.postDelayed(hide, 800);
            }
        });

        springX = new SpringAnimation(glass, new FloatPropertyCompat<GlassView>("glassX") {
            @Override public float getValue(GlassView view) { return view.getTranslationX(); }
            @Override public void setValue(GlassView view, float value) { view.setTranslationX(value); }
        });
        springY = new SpringAnimation(glass, new FloatPropertyCompat<GlassView>("glassY") {
            @Override public float getValue(GlassView view) { return view.getTranslationY(); }
            @Override public void setValue(GlassView view, float value) { view.setTranslationY(value); }
        });
        for (SpringAnimation anim : new SpringAnimation[] { springX, springY }) {
            if (reducedMotion) {
                // A stiff, critically damped jump.
                SpringForce snap = new SpringForce();
                // At stiffness 15000 the glass reaches its target almost at once. Changes smaller
                // than 2 px are not animated.
                snap.setStiffness(15000f);
                snap.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.setSpring(snap);
                anim.setMinimumVisibleChange(2f);
            } else if (!focusOvershoot) {
                // Critically damped: settles without bouncing back.
                SpringForce settle = new SpringForce();
                settle.setStiffness(advancedEffects ? 520f : 440f);
                settle.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.setSpring(settle);
            } else {
                // Softer spring that overshoots the target a little.
                SpringForce spring = new SpringForce();
                spring.setStiffness(advancedEffects ? 320f : 260f);
                // A damping ratio below 1 overshoots; the lower value with plain effects bounces
                // more.
                spring.setDampingRatio(advancedEffects ? 0.76f : 0.58f);
                anim.setSpring(spring);
            }
        }

        btnInputs  = findViewById(R.id.btnInputs);
        View btnSettings = findViewById(R.id.btnSettings);

        btnInputs.setOnClickListener(v -> openInputs());
        btnWifi.setOnClickListener(v -> {
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForOwner(wifiSettings);
        });
        btnVpn.setOnClickListener(v -> openVpn());
        btnWifi.setOnLongClickListener(v -> {
            showWifiMenu();
            return true;
        });

        // This stores the setting in the field and tests it in the same step.
        if (launcherSettingsButton = cfg.launcherSettingsButton) {
            TextView launcherSettings = (TextView) btnSettings;
            launcherSettings.setText(RecordTag._settingsTitle(this));
            launcherSettings.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_home_settings_pill, 0, 0, 0);
        }
        btnSettings.setOnClickListener(v -> openSettings());
        btnReorder = findViewById(R.id.btnReorder);
        btnReorder.setOnClickListener(v -> startReorder());
        btnReorder.setVisibility(cfg.reorderButton ? View.VISIBLE : View.GONE);
        if (!cfg.showNetworkPill) btnWifi.setVisibility(View.GONE);
        showInputsPill = cfg.showInputsPill;
        // This keeps the configured value even after the top menu clears showInputsPill.
        showInputsMenuRow = showInputsPill;
        btnLibraryTop = findViewById(R.id.btnLibraryTop);
        btnLibraryTop.setContentDescription(getString(R.string.more_apps));
        btnLibraryTop.setOnClickListener(v -> adapter.openOverflow());
        // The top library button needs both the configuration and at least one overflow item.
        btnLibraryTop.setVisibility(libraryTopConfigured && !adapter.overflowItems.isEmpty()
            ? View.VISIBLE : View.GONE);
        addTopBarApps(cfg.topBarApps, cfg.launchActions);
        iconOnlyButtons = cfg.iconOnlyButtons;

        topMenu = cfg.topMenu;
        // This holds only when there is no positive label width; compact header icons force it on
        // below.
        wifiIconOnly = cfg.iconOnlyButtons
                && cfg.wifiLabelWidth <= 0;

        if (cfg.wifiStatusColor) {
            wifiPlainTint          = btnWifi.getCompoundDrawableTintList();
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
            TextView gear = (TextView) btnSettings;
            gear.setText(R.string.settings);
            gear.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_settings, 0, 0, 0);
            // When icon-only buttons are configured, the gear is stripped further down instead.
            if (!iconOnlyButtons) makeIconOnly(gear);
            btnSettings.setOnClickListener(v -> openSettings());
            LinearLayout topButtons = findViewById(R.id.topButtons);
            RelativeLayout.LayoutParams tblp =
                    (RelativeLayout.LayoutParams) topButtons.getLayoutParams();
            tblp.addRule(RelativeLayout.ALIGN_TOP, R.id.leftBlock);
            tblp.bottomMargin = 0;
            topButtons.setLayoutParams(tblp);
            topButtons.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (iconOnlyButtons) {
            // A configured label width caps the Wi-Fi pill instead of
            // stripping its label.
            if (cfg.wifiLabelWidth > 0) {
                btnWifi.setMaxWidth(Math.round(
                        cfg.wifiLabelWidth * density));
            } else {
                makeIconOnly(btnWifi);
            }
            makeIconOnly((TextView) btnSettings);
        }

        compactHeaderIcons = getResources().getBoolean(R.bool.compact_header_icons);
        // This block runs after the top-menu and icon-only setup and overrides it. Wi-Fi becomes
        // visible again even if showNetworkPill or topMenu hid it, and Settings opens the control
        // center instead.
        if (compactHeaderIcons) {
            wifiIconOnly = true;
            // The greeting moves to the header's end; the buttons line up
            // beside it as round icons.
            ViewGroup oldGreetingParent = (ViewGroup) greeting.getParent();
            oldGreetingParent.removeView(greeting);
            RelativeLayout screenRoot = (RelativeLayout) findViewById(R.id.topButtons).getParent();
            RelativeLayout.LayoutParams greetingLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            greetingLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            greetingLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.leftBlock);
            greetingLp.bottomMargin = Math.round(density * 6);
            greetingLp.rightMargin = Math.round(density * -4);
            screenRoot.addView(greeting, greetingLp);
            greeting.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams pillLp = (RelativeLayout.LayoutParams)
                findViewById(R.id.topButtons).getLayoutParams();
            pillLp.removeRule(RelativeLayout.ALIGN_BOTTOM);
            pillLp.removeRule(RelativeLayout.ALIGN_TOP);
            pillLp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            pillLp.addRule(RelativeLayout.START_OF, R.id.greeting);
            pillLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.greeting);
            pillLp.topMargin = 0;
            pillLp.setMarginEnd(Math.round(density * 16));
            findViewById(R.id.topButtons).setLayoutParams(pillLp);
            inputSignal = new InputSignalDrawable(this, density);
            ((TextView) btnInputs).setCompoundDrawablesRelativeWithIntrinsicBounds(
                inputSignal, null, null, null);
            btnWifi.setVisibility(View.VISIBLE);
            TextView[] totalParameter = { (TextView) btnInputs, btnWifi, (TextView) btnSettings };
            for (TextView item : totalParameter) {
                makeIconOnly(item);
                item.setDefaultFocusHighlightEnabled(false);
                item.setBackgroundResource(R.drawable.header_icon_bg);
                item.setCompoundDrawableTintList(
                    ColorStateList.valueOf(0xFFFFFFFF));
                // This is half of 23.8 dp, rounded. At density 2 that gives round(23.8) = 24 px on
                // each side; at 1.5 it gives round(17.85) = 18.
                int clear = Math.round(density * 23.8f / 2f);
                item.setPaddingRelative(clear, 0, clear, 0);
            }
            ((TextView) btnSettings)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_controls, 0, 0, 0);
            // The clock scene is recomputed whenever the root, the greeting or the button row lays
            // out again, since each of them changes the geometry.
            screenRoot.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    applyClockScene());
            greeting.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    applyClockScene());
            findViewById(R.id.topButtons).addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    applyClockScene());
            btnSettings.setContentDescription(
                getString(R.string.desktop_control_center));
            btnSettings.setOnClickListener(v -> openControlCenter());
        }

        // This comes after the compact header setup, so it applies in either layout.
        if (cfg.iconOnlyInputs) makeIconOnly((TextView) btnInputs);

        if (pond != null) {
            addPondButton(R.string.pond_feed_short, R.drawable.ic_pond_feed,
                this::feedPond);
            addPondButton(R.string.pond_fish_short, R.drawable.ic_pond_hook,
                this::confirmFishing);
            addPondButton(R.string.pond_achievements, R.drawable.ic_pond_award,
                this::showPondAchievements);
            // The buttons are positioned once all three have been added.
            positionPondButtons();
        }

        btnSettings.setOnLongClickListener(v -> {
            showSettingsMenu();
            return true;
        });

        // Left and right move along the header bar; a mirrored bar swaps them.
        boolean rtlBar = getResources().getBoolean(R.bool.rtl_menu_bar);
        View.OnKeyListener barKeys = (v, keyCode, event) -> {
            // Key-up and other actions return false so the default handling still sees them.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int direction;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                direction = rtlBar ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                direction = rtlBar ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            } else {
                return false;
            }
            View next = v.focusSearch(direction);
            // If there is no view in that direction, false lets the framework handle the key.
            return next != null && next.requestFocus();
        };
        btnInputs.setOnKeyListener(barKeys);
        btnWifi.setOnKeyListener(barKeys);
        btnVpn.setOnKeyListener(barKeys);
        btnSettings.setOnKeyListener(barKeys);
        btnReorder.setOnKeyListener(barKeys);
        btnLibraryTop.setOnKeyListener(barKeys);
        // The key listener only reaches buttons that exist at this point. The top-bar apps and
        // pond buttons above must therefore be created first.
        for (View button : topAppButtons) button.setOnKeyListener(barKeys);
        for (View button : pondButtons) button.setOnKeyListener(barKeys);
        if (advancedEffects) {
            ArrayList<View> tiles = new ArrayList<>(Arrays.asList(btnInputs, btnWifi, btnVpn,
                    btnReorder, btnLibraryTop, btnSettings));
            tiles.addAll(topAppButtons);
            for (View tile : tiles) {
                // This replaces any focus listener that was set on these views earlier.
                tile.setOnFocusChangeListener(
                        (v, hasFocus) -> {
                            changeElevation(v, hasFocus, 1.10f, 900f);
                        });
            }
        }
        if (festive) applyFestiveSkin((TextView) btnInputs, (TextView) btnSettings);

        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(
            (oldFocus, newFocus) -> {
                // A null focus leaves the glass where it last was.
                if (newFocus == null) return;
                moveGlassToView(newFocus);
            });

        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // RECEIVER_NOT_EXPORTED is only available from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageReceiver, packageFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(packageReceiver, packageFilter);
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        TvInputManager tvInputManager =
                (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        if (tvInputManager != null) {
            // Input callbacks are delivered on this handler.
            tvInputManager.registerCallback(inputCallback, handler);
        }
        if (cm != null) {
            cm.registerDefaultNetworkCallback(networkCallback);
            // A plain NetworkRequest.Builder carries NET_CAPABILITY_NOT_VPN by default, so it has
            // to be removed or the request could never match a VPN network.
            cm.registerNetworkCallback(
                new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                vpnCallback);
        }

        // A non-null bundle means a recreation, such as after a configuration change. Launch
        // intents are acted on only on a fresh start and only while the child lock is off. A
        // launcher-settings request takes precedence over opening inputs.
        if (b == null && !ChildLock.locked(this)
                && !openLauncherSettingsIfAsked(getIntent())) {
            openInputsIfAsked(getIntent());
        }
    }
}
