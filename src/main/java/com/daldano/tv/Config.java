/*
 * Builds one immutable settings snapshot for the launcher by merging several sources in a fixed
 * order, each layer replacing a value only when it supplies a usable one. load() starts from
 * shipped resource values and applies the matching device profile, but only for its live TV and
 * input-routing keys. It then applies config.json, or a private copy of it when external storage
 * is not mounted, and finally the values kept in the launcher_settings preferences. The typed
 * helpers string, stringList, integer, bool and intArray hand back the current value whenever a
 * key is missing, has the wrong JSON type or falls outside a range, so each layer can only narrow
 * to valid input. The parsed profile array is cached in a static field of Sky under a lock on that
 * class, and a signature of config.json plus a theme_revision file decides when the stored
 * in-settings overrides are thrown away.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher settings: resource defaults, overridden by a device profile from {@code source-profiles.json}
 * that matches this model and Android version, then by an optional external {@code config.json}, then
 * by the in-settings overrides.
 *
 * <p>The external {@code config.json} lives in the launcher's external-files directory and is plain
 * JSON.
 */
public final class Config {

    /** {@code handle_view_inputs}: treat a bare VIEW intent as an input signal. */
    public final boolean handleViewInputs;

    /** {@code tile_menu}: long-press menu on focused tiles. */
    public final boolean tileMenu;

    /** {@code input_key_keycodes}: keycodes of the remote's input/source key. */
    public final int[] inputKeycodes;

    /** {@code app_keys}: remote keys that open a specific app. Unmodifiable. */
    public final List appKeys;

    /** {@code key_filter}: swallow unmapped remote keys. */
    public final boolean keyFilter;

    /** {@code stock_home_redirect}: vendor Home package to redirect from, or empty. */
    public final String stockHomeRedirect;

    public final List dockApps;

    /** {@code fill_dock}: tile the dock row edge to edge. */
    public final boolean fillDock;

    /** Unmodifiable views. */
    public final List hiddenApps;

    public final List libraryApps;

    public final String liveTvPackage;

    public final String liveTvAction;

    public final String liveTvInputId;

    /** Unmodifiable maps keyed by package. */
    public final Map launchActions;

    public final Map appLabels;

    public final Map appBanners;

    public final String sourcePanelService;

    public final String sourcePanelAction;

    public final String sourcePanelExtra;

    public final boolean coocaaSources;

    public final String inputAction;

    /** Unmodifiable view. */
    public final List inputSources;

    public final String inputUriScheme;

    public final int columns;

    public final int rowsBelowDock;

    public final boolean animations;
    public final boolean advancedEffects;

    /** {@code shamsi_date}: Solar-Hijri dates instead of Gregorian. */
    public final boolean shamsiDate;

    /** {@code lunar_date}: show the lunar date. */
    public final boolean lunarDate;

    /** {@code lunar_utc_offset}: UTC offset (-1 to 14) for the lunar calendar; -1 unless configured. */
    public final int lunarUtcOffset;

    /** {@code date_below_clock}: render the date underneath the time instead of on the line above. */
    public final boolean dateBelowClock;

    /** {@code vpn_pill}: VPN indicator in the header. */
    public final boolean vpnPill;

    /** {@code locale}: a BCP-47 locale tag (e.g. "fa") forced at startup, or empty to follow the system. */
    public final String locale;

    /** {@code greeting_name}: personalizes the header greeting. */
    public final String greetingName;

    /** {@code module_cards}: show module cards on the home. */
    public final boolean moduleCards;

    /** {@code reduced_motion}: reduce launcher motion. */
    public final boolean reducedMotion;

    /** {@code boot_to_live_tv}: start on Live TV at boot. */
    public final boolean bootToLiveTv;

    /** {@code open_on_start_choice}: a boot arrival at the launcher lands on Start. */
    public final boolean openOnStartChoice;

    /** {@code dock_title}: render the focused dock tile's label. */
    public final boolean dockTitle;

    /** {@code dock_row}: render the dock as its own row. */
    public final boolean dockRow;

    /** {@code top_menu}. */
    public final boolean topMenu;

    public final boolean launcherSettingsButton;

    public final boolean reorderButton;
    public final boolean showNetworkPill;
    public final boolean showInputsPill;

    /** {@code icon_only_buttons}: header pills as glyph-only squares. */
    public final boolean iconOnlyButtons;

    public final boolean iconOnlyInputs;
    public final boolean libraryButton;
    public final boolean showLibraryPill;

    /** {@code wifi_label_width}: header SSID/IP width before truncation, 0-300. */
    public final int wifiLabelWidth;

    /** {@code always_show_names}: always show tile labels. */
    public final boolean alwaysShowNames;

    /** {@code wallpaper_true_color}: cache and display wallpaper artwork as ARGB_8888 instead of RGB_565. */
    public final boolean wallpaperTrueColor;

    /** {@code focus_overshoot}: scale bounce on tile focus. */
    public final boolean focusOvershoot;

    /** {@code vpn_app}: app whose button shows the VPN state, or empty. */
    public final String vpnApp;

    public final boolean showHomeSettingsShortcut;

    /** {@code show_stats}: diagnostics + mini dashboard tile. */
    public final boolean showStats;

    /** {@code app_library}: the app library folders. */
    public final boolean appLibrary;

    /** {@code app_library_selection}: a library click adds or removes the app on home. */
    public final boolean librarySelection;

    /** {@code library_ok_opens}: a library click opens even an app that is not on home. */
    public final boolean libraryOkOpens;

    /** {@code uniform_tiles}: keep every tile fixed size. */
    public final boolean uniformTiles;

    /** {@code background_color}: launcher background color; opaque black when missing or invalid. */
    public final int backgroundColor;

    /** {@code sky_intensity}: strength of the Sky effect, 0-100. */
    public final int skyIntensity;

    /** {@code settings_key_keycodes}: dedicated settings-key keycodes. */
    public final int[] settingsKeycodes;

    /** {@code settings_key_panel}: open the settings panel from the settings key. */
    public final boolean settingsKeyPanel;

    /** {@code restore_key_services}. */
    public final boolean restoreKeyServices;

    public final boolean wallpaperEnabled;

    /** Wallpaper cycle: every image in {@code wallpapers/} when rotation is on, else {@code wallpaper.jpg};
     *  a stored wallpaper choice replaces it. Unmodifiable. */
    public final List wallpapers;

    /** {@code wallpaper_rotation_minutes}: minutes per wallpaper; 0 (the default) keeps one wallpaper. */
    public final int wallpaperRotationMinutes;

    /** {@code wallpaper_dim}: 0-90 dimming drawn over wallpapers. Default 0. */
    public final int wallpaperDim;

    /** {@code dock_opacity}: dock background alpha 30-100; an in-settings value overrides the config. */
    public final int dockOpacity;

    /** {@code wallpaper_order}: "shuffle" (the default) or "sequential". */
    public final String wallpaperOrder;

    /** {@code festival}: a themed period with greeting and accent color; {@link Festival#NONE} unless
     *  configured. */
    public final Festival festival;
    public final List raceCalendar;

    /** {@code cinematic_home}: the cinematic home layout. */
    public final boolean cinematicHome;

    /** {@code ambient_glow}: a launcher-level glow. */
    public final boolean ambientGlow;

    /** {@code app_glow}. */
    public final boolean appGlow;

    /** {@code fade_rows}: soften grid rows with distance from the focused tile. */
    public final boolean fadeRows;

    public final boolean dockGlass;
    public final boolean dockEvenPadding;
    public final boolean dockBand;

    /** {@code cinematic_dots}. */
    public final boolean cinematicDots;

    /** {@code cinematic_white_focus}: white glow on the focused label. */
    public final boolean cinematicWhiteFocus;

    /** {@code wifi_status_color}: tint the header SSID and IP by current connectivity. */
    public final boolean wifiStatusColor;

    /** {@code cinematic_scrim}, {@code cinematic_art}: tile darkening and artwork size (0-100). */
    public final int cinematicScrim;

    public final int cinematicArt;

    /** {@code wallpaper_moods}: image names per mood. Empty when none are configured. */
    public final Map wallpaperMoods;

    /** {@code gamepad_passthrough}: hand gamepad buttons to their remote equivalents. */
    public final boolean gamepadPassthrough;

    /** {@code consume_volume_keys}: swallow volume/mute instead of forwarding them. */
    public final boolean consumeVolumeKeys;

    /** {@code power_on_home}. */
    public final boolean powerOnHome;

    /** {@code home_long_press_home}. */
    public final boolean homeLongPressHome;

    /** {@code power_on_home_always}. */
    public final boolean powerOnHomeAlways;

    /** {@code inputs_connected_only}: hide input shortcuts for ports with no device. */
    public final boolean inputsConnectedOnly;

    /** {@code wifi_status_warnings}. */
    public final boolean wifiStatusWarnings;

    /** {@code top_bar_apps}: package names promoted to header shortcuts; they are also hidden from the
     *  grid. */
    public final List topBarApps;

    /** {@code show_greeting}: render the greeting. */
    public final boolean showGreeting;
    public final boolean headerWhite;

    /** {@code clock_wallpaper}: a full-screen clock in place of the wallpaper. */
    public final boolean clockWallpaper;

    /** {@code clock_wallpaper_dim}: 0-90 dimming of the clock wallpaper. */
    public final int clockWallpaperDim;

    /** {@code clock_glow}: glow behind the clock. */
    public final boolean clockGlow;

    /** {@code single_row}: collapse into a single row; only applies together with {@code dock_row}. */
    public final boolean singleRow;

    /** {@code dock_band_all}: paint the dock band on every theme. */
    public final boolean dockBandAll;

    /** {@code glow_style}: "radial" (the default) or "horizon". */
    public final String glowStyle;

    public final boolean wallpaperCaptions;

    /** {@code glass_style}: "rim", "halo", or "glass" (the default). */
    public final String glassStyle;

    /**
     * Stores the values load has already merged and checked. Lists and the three package maps are
     * wrapped with Collections.unmodifiableList or unmodifiableMap, which are read-only views over
     * the caller's collections rather than copies, so the caller must not change them afterwards.
     * The int arrays are stored as given. Parameter order differs from field order and holds long
     * runs of booleans, so a swapped argument still compiles.
     */
    public Config(List dockApps, boolean fillDock, List hiddenApps, List libraryApps,
                   String liveTvPackage, String liveTvAction, String liveTvInputId,
                   HashMap launchActions, HashMap appLabels, HashMap appBanners,
                   String sourcePanelService, String sourcePanelAction, String sourcePanelExtra,
                   boolean coocaaSources, String inputAction, List inputSources, String inputUriScheme,
                   int columns, int rowsBelowDock, boolean animations, boolean advancedEffects,
                   boolean shamsiDate, String greetingName, boolean moduleCards, boolean reducedMotion,
                   boolean bootToLiveTv, boolean openOnStartChoice,
                   boolean dockTitle, boolean dockRow, boolean topMenu, boolean launcherSettingsButton,
                   boolean reorderButton, boolean showNetworkPill, boolean showInputsPill,
                   boolean iconOnlyButtons, boolean iconOnlyInputs, boolean libraryButton,
                   boolean showLibraryPill, int wifiLabelWidth,
                   boolean alwaysShowNames, boolean wallpaperTrueColor,
                   boolean focusOvershoot, String vpnApp, boolean showHomeSettingsShortcut,
                   boolean showStats, boolean appLibrary, boolean librarySelection, boolean libraryOkOpens,
                   boolean uniformTiles, int backgroundColor, int skyIntensity, int[] settingsKeycodes,
                   boolean settingsKeyPanel, boolean restoreKeyServices, boolean wallpaperEnabled,
                   ArrayList wallpapers, int wallpaperRotationMinutes,
                   int wallpaperDim, int dockOpacity, String wallpaperOrder,
                   Festival festival, int[] inputKeycodes,
                   List appKeys, String stockHomeRedirect, List raceCalendar,
                   boolean cinematicHome, boolean ambientGlow, boolean appGlow, boolean fadeRows,
                   boolean keyFilter, boolean dockGlass, String glowStyle,
                   boolean wallpaperCaptions, boolean handleViewInputs, boolean tileMenu,
                   boolean dockEvenPadding, boolean dockBand, boolean cinematicDots,
                   boolean cinematicWhiteFocus, boolean wifiStatusColor, int cinematicScrim,
                   int cinematicArt, Map wallpaperMoods, boolean gamepadPassthrough,
                   boolean consumeVolumeKeys, boolean powerOnHome, boolean homeLongPressHome,
                   boolean wifiStatusWarnings, List topBarApps, boolean showGreeting,
                   boolean headerWhite, boolean clockWallpaper, int clockWallpaperDim, boolean clockGlow,
                   String glassStyle, boolean singleRow, boolean dockBandAll,
                   boolean lunarDate, int lunarUtcOffset, boolean dateBelowClock, boolean vpnPill,
                   String locale, boolean powerOnHomeAlways, boolean inputsConnectedOnly) {
        this.handleViewInputs = handleViewInputs;
        this.tileMenu = tileMenu;
        // The array is shared with the caller. It may be the resource array itself or one built by
        // intArray.
        this.inputKeycodes = inputKeycodes;
        this.appKeys = Collections.unmodifiableList(appKeys);
        this.keyFilter = keyFilter;
        this.stockHomeRedirect = stockHomeRedirect;
        this.dockApps = Collections.unmodifiableList(dockApps);
        this.fillDock = fillDock;
        this.hiddenApps = Collections.unmodifiableList(hiddenApps);
        this.libraryApps = Collections.unmodifiableList(libraryApps);
        this.liveTvPackage = liveTvPackage;
        this.liveTvAction = liveTvAction;
        this.liveTvInputId = liveTvInputId;
        // packageMap builds these HashMaps fresh in load, so nothing else holds a reference that
        // could change them behind the view.
        this.launchActions = Collections.unmodifiableMap(launchActions);
        this.appLabels = Collections.unmodifiableMap(appLabels);
        this.appBanners = Collections.unmodifiableMap(appBanners);
        this.sourcePanelService = sourcePanelService;
        this.sourcePanelAction = sourcePanelAction;
        this.sourcePanelExtra = sourcePanelExtra;
        this.coocaaSources = coocaaSources;
        this.inputAction = inputAction;
        this.inputSources = Collections.unmodifiableList(inputSources);
        this.inputUriScheme = inputUriScheme;
        this.columns = columns;
        this.rowsBelowDock = rowsBelowDock;
        this.animations = animations;
        this.advancedEffects = advancedEffects;
        this.shamsiDate = shamsiDate;
        this.lunarDate = lunarDate;
        this.lunarUtcOffset = lunarUtcOffset;
        this.dateBelowClock = dateBelowClock;
        this.vpnPill = vpnPill;
        this.locale = locale;
        this.greetingName = greetingName;
        this.moduleCards = moduleCards;
        this.reducedMotion = reducedMotion;
        this.bootToLiveTv = bootToLiveTv;
        this.openOnStartChoice = openOnStartChoice;
        this.dockTitle = dockTitle;
        this.dockRow = dockRow;
        this.topMenu = topMenu;
        this.launcherSettingsButton = launcherSettingsButton;
        this.reorderButton = reorderButton;
        this.showNetworkPill = showNetworkPill;
        this.showInputsPill = showInputsPill;
        this.iconOnlyButtons = iconOnlyButtons;
        this.iconOnlyInputs = iconOnlyInputs;
        this.libraryButton = libraryButton;
        this.showLibraryPill = showLibraryPill;
        this.wifiLabelWidth = wifiLabelWidth;
        this.alwaysShowNames = alwaysShowNames;
        this.wallpaperTrueColor = wallpaperTrueColor;
        this.focusOvershoot = focusOvershoot;
        this.vpnApp = vpnApp;
        this.showHomeSettingsShortcut = showHomeSettingsShortcut;
        this.showStats = showStats;
        this.appLibrary = appLibrary;
        this.librarySelection = librarySelection;
        this.libraryOkOpens = libraryOkOpens;
        this.uniformTiles = uniformTiles;
        this.backgroundColor = backgroundColor;
        this.skyIntensity = skyIntensity;
        this.settingsKeycodes = settingsKeycodes;
        this.settingsKeyPanel = settingsKeyPanel;
        this.restoreKeyServices = restoreKeyServices;
        this.wallpaperEnabled = wallpaperEnabled;
        this.wallpapers = Collections.unmodifiableList(wallpapers);
        this.wallpaperRotationMinutes = wallpaperRotationMinutes;
        this.wallpaperDim = wallpaperDim;
        this.dockOpacity = dockOpacity;
        this.wallpaperOrder = wallpaperOrder;
        this.festival = festival;
        this.raceCalendar = Collections.unmodifiableList(raceCalendar);
        this.cinematicHome = cinematicHome;
        this.ambientGlow = ambientGlow;
        this.appGlow = appGlow;
        this.fadeRows = fadeRows;
        this.dockGlass = dockGlass;
        this.dockEvenPadding = dockEvenPadding;
        this.dockBand = dockBand;
        this.cinematicDots = cinematicDots;
        this.cinematicWhiteFocus = cinematicWhiteFocus;
        this.wifiStatusColor = wifiStatusColor;
        this.cinematicArt = cinematicArt;
        this.cinematicScrim = cinematicScrim;
        // Stored without wrapping. load only ever passes Collections.emptyMap() or the result of
        // moods(), and both are already unmodifiable.
        this.wallpaperMoods = wallpaperMoods;
        this.gamepadPassthrough = gamepadPassthrough;
        this.consumeVolumeKeys = consumeVolumeKeys;
        this.powerOnHome = powerOnHome;
        this.homeLongPressHome = homeLongPressHome;
        this.powerOnHomeAlways = powerOnHomeAlways;
        this.inputsConnectedOnly = inputsConnectedOnly;
        this.wifiStatusWarnings = wifiStatusWarnings;
        this.topBarApps = Collections.unmodifiableList(topBarApps);
        this.showGreeting = showGreeting;
        this.headerWhite = headerWhite;
        this.clockWallpaper = clockWallpaper;
        this.clockWallpaperDim = clockWallpaperDim;
        this.clockGlow = clockGlow;
        this.singleRow = singleRow;
        this.dockBandAll = dockBandAll;
        // Matching trims and ignores case, so " Horizon " becomes "horizon". Null, "radial" or any
        // other text becomes "radial".
        this.glowStyle = (glowStyle != null && "horizon".equalsIgnoreCase(glowStyle.trim()))
                ? "horizon" : "radial";
        this.wallpaperCaptions = wallpaperCaptions;
        // glass_style allowlist: "rim" or "halo"; anything unrecognized falls back to "glass".
        this.glassStyle = (glassStyle != null && "rim".equalsIgnoreCase(glassStyle.trim())) ? "rim"
                : ((glassStyle != null && "halo".equalsIgnoreCase(glassStyle.trim())) ? "halo"
                : "glass");
    }

    /**
     * Build the configuration for this device — defaults, then {@code config.json} overrides.
     *
     * @param context the launcher context, used to read resources and the external-files directory
     */
    public static Config load(Context context) {
        // Every local below starts at its shipped resource value, and later layers overwrite it in
        // place. String resources are trimmed so that whitespace in XML does not leak into package
        // names or actions.
        Resources resources = context.getResources();
        // Each list is copied into an ArrayList so it can be replaced or grown. Arrays.asList
        // alone is fixed-size.
        List dockApps = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.dock_apps)));
        boolean fillDock = resources.getBoolean(R.bool.fill_dock);
        // Must stay growable, because top-bar packages are appended to it after all layers are
        // applied. An add on a bare Arrays.asList list would throw UnsupportedOperationException.
        List hiddenApps = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.hidden_apps)));
        List libraryApps = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.library_apps)));
        String liveTvPackage = resources.getString(R.string.live_tv_package).trim();
        String liveTvAction = resources.getString(R.string.live_tv_action).trim();
        String liveTvInputId = resources.getString(R.string.live_tv_input_id).trim();
        // Kept as raw package=value strings through every layer. They become maps only in the
        // final packageMap calls.
        List launchActions = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.launch_actions)));
        List appLabels = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.app_labels)));
        List appBanners = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.app_banners)));
        String sourcePanelService = resources.getString(R.string.source_panel_service).trim();
        String sourcePanelAction = resources.getString(R.string.source_panel_action).trim();
        String sourcePanelExtra = resources.getString(R.string.source_panel_extra).trim();
        boolean coocaaSources = resources.getBoolean(R.bool.coocaa_sources);
        String inputAction = resources.getString(R.string.input_action).trim();
        List inputSources = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.input_sources)));
        String inputUriScheme = resources.getString(R.string.input_uri_scheme).trim();
        int columns = resources.getInteger(R.integer.columns);
        int rowsBelowDock = resources.getInteger(R.integer.rows_below_dock);
        boolean animations = resources.getBoolean(R.bool.animations);
        boolean advancedEffects = resources.getBoolean(R.bool.advanced_effects);
        boolean shamsiDate = resources.getBoolean(R.bool.shamsi_date);
        boolean lunarDate = resources.getBoolean(R.bool.lunar_date);
        String greetingName = resources.getString(R.string.greeting_name).trim();
        boolean moduleCards = resources.getBoolean(R.bool.module_cards);
        boolean reducedMotion = resources.getBoolean(R.bool.reduced_motion);
        boolean bootToLiveTv = resources.getBoolean(R.bool.boot_to_live_tv);
        boolean openOnStartChoice = resources.getBoolean(R.bool.open_on_start_choice);
        boolean dockTitle = resources.getBoolean(R.bool.dock_title);
        boolean dockRow = resources.getBoolean(R.bool.dock_row);
        boolean topMenu = resources.getBoolean(R.bool.top_menu);
        boolean launcherSettingsButton = resources.getBoolean(R.bool.launcher_settings_button);
        boolean reorderButton = resources.getBoolean(R.bool.reorder_button);
        boolean showNetworkPill = resources.getBoolean(R.bool.show_network_pill);
        boolean showInputsPill = resources.getBoolean(R.bool.show_inputs_pill);
        boolean iconOnlyButtons = resources.getBoolean(R.bool.icon_only_buttons);
        boolean iconOnlyInputs = resources.getBoolean(R.bool.icon_only_inputs);
        boolean libraryButton = resources.getBoolean(R.bool.library_button);
        boolean showLibraryPill = resources.getBoolean(R.bool.show_library_pill);
        int wifiLabelWidth = resources.getInteger(R.integer.wifi_label_width);
        boolean alwaysShowNames = resources.getBoolean(R.bool.always_show_names);
        boolean wallpaperTrueColor = resources.getBoolean(R.bool.wallpaper_true_color);
        boolean focusOvershoot = resources.getBoolean(R.bool.focus_overshoot);
        boolean wallpaperCaptions = resources.getBoolean(R.bool.wallpaper_captions);
        boolean tileMenu = resources.getBoolean(R.bool.tile_menu);
        String vpnApp = resources.getString(R.string.vpn_app).trim();
        boolean showHomeSettingsShortcut = resources.getBoolean(R.bool.show_home_settings_shortcut);
        boolean showStats = resources.getBoolean(R.bool.show_stats);
        boolean appLibrary = resources.getBoolean(R.bool.app_library);
        boolean librarySelection = resources.getBoolean(R.bool.app_library_selection);
        boolean libraryOkOpens = resources.getBoolean(R.bool.library_ok_opens);
        boolean uniformTiles = resources.getBoolean(R.bool.uniform_tiles);
        // background_color only comes from config.json; a missing or invalid value keeps opaque black.
        int backgroundColor = 0xFF000000;
        int skyIntensity = resources.getInteger(R.integer.sky_intensity);
        int[] settingsKeycodes = resources.getIntArray(R.array.settings_key_keycodes);
        boolean settingsKeyPanel = resources.getBoolean(R.bool.settings_key_panel);
        boolean restoreKeyServices = resources.getBoolean(R.bool.restore_key_services);
        int[] inputKeycodes = resources.getIntArray(R.array.input_key_keycodes);
        boolean handleViewInputs = resources.getBoolean(R.bool.handle_view_inputs);
        List appKeys = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.app_keys)));
        String stockHomeRedirect = resources.getString(R.string.stock_home_redirect).trim();
        boolean cinematicHome = resources.getBoolean(R.bool.cinematic_home);
        boolean ambientGlow = resources.getBoolean(R.bool.ambient_glow);
        boolean appGlow = resources.getBoolean(R.bool.app_glow);
        boolean fadeRows = resources.getBoolean(R.bool.fade_rows);
        boolean keyFilter = resources.getBoolean(R.bool.key_filter);
        boolean gamepadPassthrough = resources.getBoolean(R.bool.gamepad_passthrough);
        boolean consumeVolumeKeys = resources.getBoolean(R.bool.consume_volume_keys);
        boolean powerOnHome = resources.getBoolean(R.bool.power_on_home);
        boolean homeLongPressHome = resources.getBoolean(R.bool.home_long_press_home);
        boolean powerOnHomeAlways = resources.getBoolean(R.bool.power_on_home_always);
        boolean inputsConnectedOnly = resources.getBoolean(R.bool.inputs_connected_only);
        boolean dockGlass = resources.getBoolean(R.bool.dock_glass);
        boolean dockEvenPadding = resources.getBoolean(R.bool.dock_even_padding);
        boolean dockBand = resources.getBoolean(R.bool.dock_band);
        boolean cinematicDots = resources.getBoolean(R.bool.cinematic_dots);
        boolean cinematicWhiteFocus = resources.getBoolean(R.bool.cinematic_white_focus);
        boolean wifiStatusColor = resources.getBoolean(R.bool.wifi_status_color);
        int cinematicArt = resources.getInteger(R.integer.cinematic_art);
        int cinematicScrim = resources.getInteger(R.integer.cinematic_scrim);
        // The wallpaper_moods resource is JSON text. When it is blank, or fails to parse as an
        // object, the default is an empty map and no mood collections are configured.
        String defaultMoods = resources.getString(R.string.wallpaper_moods);
        Map wallpaperMoods;
        if (defaultMoods.trim().isEmpty()) {
            wallpaperMoods = Collections.emptyMap();
        } else {
            try {
                wallpaperMoods = moods(new JSONObject(defaultMoods));
            } catch (JSONException e) {
                wallpaperMoods = Collections.emptyMap();
            }
        }
        // Not trimmed here, because the constructor trims and normalizes glow and glass styles
        // itself.
        String glowStyle = resources.getString(R.string.glow_style);
        boolean wifiStatusWarnings = resources.getBoolean(R.bool.wifi_status_warnings);
        boolean dateBelowClock = resources.getBoolean(R.bool.date_below_clock);
        boolean vpnPill = resources.getBoolean(R.bool.vpn_pill);
        String locale = resources.getString(R.string.locale).trim();
        List topBarApps = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.top_bar_apps)));
        boolean showGreeting = resources.getBoolean(R.bool.show_greeting);
        boolean headerWhite = resources.getBoolean(R.bool.header_white);
        boolean clockWallpaper = resources.getBoolean(R.bool.clock_wallpaper);
        int clockWallpaperDim = resources.getInteger(R.integer.clock_wallpaper_dim);
        boolean clockGlow = resources.getBoolean(R.bool.clock_glow);
        String glassStyle = resources.getString(R.string.glass_style);
        boolean singleRow = resources.getBoolean(R.bool.single_row);
        boolean dockBandAll = resources.getBoolean(R.bool.dock_band_all);

        // Pick the device profile for this model and Android version; the parsed profiles are shared
        // through Sky.
        JSONObject tvProfile;
        // The lock makes concurrent load calls parse the asset at most once. While the parsed
        // array is shared, no caller sees a half-filled Sky.profiles.
        synchronized (Sky.class) {
            try {
                // Sky.profiles is set only after a complete parse. A read or parse failure leaves
                // it null, and the next load tries again.
                if (Sky.profiles == null) {
                    try (InputStream input = context.getAssets().open("source-profiles.json")) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Copies the asset in 4096-byte chunks until read returns -1, then decodes
                        // the whole buffer as UTF-8.
                        for (int count; (count = input.read(buffer)) != -1;) {
                            bytes.write(buffer, 0, count);
                        }
                        Sky.profiles = new JSONArray(bytes.toString("UTF-8"));
                    }
                }
                // Only the major release number is compared. "8.1.0" gives "8", and "13" stays
                // "13".
                String major = Build.VERSION.RELEASE.split("\\.")[0];
                JSONObject selected = null;
                profileLoop:
                for (int index = 0; index < Sky.profiles.length(); index++) {
                    JSONObject profile = Sky.profiles.getJSONObject(index);
                    JSONArray compatible = profile.optJSONArray("android");
                    // A profile without an android array, or with an empty one, fits every Android
                    // version. Otherwise the major version must equal one of the listed strings
                    // exactly.
                    boolean androidMatches = compatible == null || compatible.length() == 0;
                    for (int version = 0; compatible != null && version < compatible.length(); version++) {
                        if (major.equals(compatible.getString(version))) androidMatches = true;
                    }
                    // Both the version test and InputProfileMatch.matches must pass. The match
                    // receives the profile id and title along with the model, device, product,
                    // brand and manufacturer build values.
                    if (androidMatches && InputProfileMatch.matches(profile.getString("id"),
                            profile.getString("title"), Build.MODEL, Build.DEVICE, Build.PRODUCT,
                            Build.BRAND, Build.MANUFACTURER)) {
                        JSONObject candidate = profile.getJSONObject("config");
                        // Several matches are tolerated when Sky.canonical gives equal results for
                        // their config objects. In that case the last match is kept. The first
                        // match whose config differs ends the search with an empty profile.
                        if (selected != null && !Sky.canonical(selected).equals(Sky.canonical(candidate))) {
                            // Conflicting matches select no profile rather than whichever appears first.
                            selected = new JSONObject();
                            break profileLoop;
                        }
                        selected = candidate;
                    }
                }
                // When nothing matched, an empty object makes every string, bool and list lookup
                // below keep the resource value.
                tvProfile = selected == null ? new JSONObject() : selected;
            } catch (IOException | JSONException | RuntimeException error) {
                Log.w("DaldaNo.InputProfiles", "Cannot select model input routing", error);
                tvProfile = new JSONObject();
            }
        }
        // Only the live TV, source panel, input and view-intent keys are read from the profile.
        // Any other key in a profile's config is ignored at this layer.
        liveTvPackage = string(tvProfile, "live_tv_package", liveTvPackage);
        liveTvAction = string(tvProfile, "live_tv_action", liveTvAction);
        liveTvInputId = string(tvProfile, "live_tv_input_id", liveTvInputId);
        sourcePanelService = string(tvProfile, "source_panel_service", sourcePanelService);
        sourcePanelAction = string(tvProfile, "source_panel_action", sourcePanelAction);
        sourcePanelExtra = string(tvProfile, "source_panel_extra", sourcePanelExtra).trim();
        coocaaSources = bool(tvProfile, "coocaa_sources", coocaaSources);
        inputAction = string(tvProfile, "input_action", inputAction);
        inputSources = stringList(tvProfile, "input_sources", inputSources);
        inputUriScheme = string(tvProfile, "input_uri_scheme", inputUriScheme).trim();
        // intArray accepts the profile's array only when every entry is a number of at least 1.
        // Otherwise the resource keycodes stay.
        inputKeycodes = intArray(tvProfile, "input_key_keycodes", inputKeycodes);
        handleViewInputs = bool(tvProfile, "handle_view_inputs", handleViewInputs);

        // getExternalFilesDir can return null. configFile is then null, and read(null) returns
        // null.
        File external = context.getExternalFilesDir(null);
        File configFile = external == null ? null : new File(external, "config.json");
        boolean externalPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        JSONObject json = null;
        // A private copy of the external config is kept so it still applies while external storage
        // is not mounted; it is dropped when the mounted storage has no readable config.
        File retainedConfig = new File(context.getFilesDir(), "config.json");
        // While external storage is unmounted, the retained private copy stands in for
        // config.json. When it is mounted, a missing or unreadable config.json deletes that copy,
        // so a stale copy is not used on a later unmounted start.
        if (!externalPresent) {
            json = read(retainedConfig);
        } else {
            json = read(configFile);
            if (json == null) {
                retainedConfig.delete();
            } else {
                // The copy is written as json.toString(), which is the parsed object re-serialized
                // rather than the original bytes. A failed write is only logged, and the config
                // just read still applies.
                try (FileOutputStream output = new FileOutputStream(retainedConfig)) {
                    output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException exception) {
                    Log.w("DaldaNo.Config", "could not keep a copy of " + configFile + ": "
                            + exception.getMessage());
                }
            }
        }

        // lunarUtcOffset has no resource default. It stays -1 unless config.json gives a number in
        // -1 to 14.
        int lunarUtcOffset = -1;
        if (json != null) {
            dockApps = stringList(json, "dock_apps", dockApps);
            fillDock = bool(json, "fill_dock", fillDock);
            hiddenApps = stringList(json, "hidden_apps", hiddenApps);
            libraryApps = stringList(json, "library_apps", libraryApps);
            liveTvPackage = string(json, "live_tv_package", liveTvPackage);
            liveTvAction = string(json, "live_tv_action", liveTvAction);
            liveTvInputId = string(json, "live_tv_input_id", liveTvInputId);
            launchActions = stringList(json, "launch_actions", launchActions);
            appLabels = stringList(json, "app_labels", appLabels);
            appBanners = stringList(json, "app_banners", appBanners);
            sourcePanelService = string(json, "source_panel_service", sourcePanelService);
            sourcePanelAction = string(json, "source_panel_action", sourcePanelAction);
            sourcePanelExtra = string(json, "source_panel_extra", sourcePanelExtra).trim();
            coocaaSources = bool(json, "coocaa_sources", coocaaSources);
            inputAction = string(json, "input_action", inputAction);
            inputSources = stringList(json, "input_sources", inputSources);
            inputUriScheme = string(json, "input_uri_scheme", inputUriScheme).trim();
            // config.json may set 1-8 columns, but a stored in-settings value is honored later
            // only in 4-7.
            columns = integer(json, "columns", columns, 1, 8);
            rowsBelowDock = integer(json, "rows_below_dock", rowsBelowDock, 0, 3);
            animations = bool(json, "animations", animations);
            advancedEffects = bool(json, "advanced_effects", advancedEffects);
            shamsiDate = bool(json, "shamsi_date", shamsiDate);
            lunarDate = bool(json, "lunar_date", lunarDate);
            // The fallback here is -1, not an earlier value, so an out-of-range offset such as 20
            // leaves -1.
            lunarUtcOffset = integer(json, "lunar_utc_offset", -1, -1, 14);
            greetingName = string(json, "greeting_name", greetingName).trim();
            moduleCards = bool(json, "module_cards", moduleCards);
            reducedMotion = bool(json, "reduced_motion", reducedMotion);
            bootToLiveTv = bool(json, "boot_to_live_tv", bootToLiveTv);
            openOnStartChoice = bool(json, "open_on_start_choice", openOnStartChoice);
            dockTitle = bool(json, "dock_title", dockTitle);
            dockRow = bool(json, "dock_row", dockRow);
            topMenu = bool(json, "top_menu", topMenu);
            launcherSettingsButton = bool(json, "launcher_settings_button", launcherSettingsButton);
            reorderButton = bool(json, "reorder_button", reorderButton);
            showNetworkPill = bool(json, "show_network_pill", showNetworkPill);
            showInputsPill = bool(json, "show_inputs_pill", showInputsPill);
            iconOnlyButtons = bool(json, "icon_only_buttons", iconOnlyButtons);
            iconOnlyInputs = bool(json, "icon_only_inputs", iconOnlyInputs);
            libraryButton = bool(json, "library_button", libraryButton);
            showLibraryPill = bool(json, "show_library_pill", showLibraryPill);
            wifiLabelWidth = integer(json, "wifi_label_width", wifiLabelWidth, 0, 300);
            alwaysShowNames = bool(json, "always_show_names", alwaysShowNames);
            wallpaperTrueColor = bool(json, "wallpaper_true_color", wallpaperTrueColor);
            focusOvershoot = bool(json, "focus_overshoot", focusOvershoot);
            wallpaperCaptions = bool(json, "wallpaper_captions", wallpaperCaptions);
            tileMenu = bool(json, "tile_menu", tileMenu);
            vpnApp = string(json, "vpn_app", vpnApp);
            showHomeSettingsShortcut = bool(json, "show_home_settings_shortcut", showHomeSettingsShortcut);
            showStats = bool(json, "show_stats", showStats);
            appLibrary = bool(json, "app_library", appLibrary);
            librarySelection = bool(json, "app_library_selection", librarySelection);
            libraryOkOpens = bool(json, "library_ok_opens", libraryOkOpens);
            uniformTiles = bool(json, "uniform_tiles", uniformTiles);
            // background_color must be a JSON string that Color.parseColor accepts. OR-ing
            // 0xFF000000 forces full opacity, so "#80112233" becomes 0xFF112233. A number, a
            // missing key or an unparseable string gives opaque black.
            Object themeBackground = json.opt("background_color");
            if (themeBackground instanceof String) {
                try {
                    backgroundColor = Color.parseColor(((String) themeBackground).trim()) | 0xFF000000;
                } catch (IllegalArgumentException e) {
                    backgroundColor = 0xFF000000;
                }
            } else {
                backgroundColor = 0xFF000000;
            }
            skyIntensity = integer(json, "sky_intensity", skyIntensity, 0, 100);
            settingsKeycodes = intArray(json, "settings_key_keycodes", settingsKeycodes);
            settingsKeyPanel = bool(json, "settings_key_panel", settingsKeyPanel);
            restoreKeyServices = bool(json, "restore_key_services", restoreKeyServices);
            inputKeycodes = intArray(json, "input_key_keycodes", inputKeycodes);
            handleViewInputs = bool(json, "handle_view_inputs", handleViewInputs);
            appKeys = stringList(json, "app_keys", appKeys);
            stockHomeRedirect = string(json, "stock_home_redirect", stockHomeRedirect);
            cinematicHome = bool(json, "cinematic_home", cinematicHome);
            ambientGlow = bool(json, "ambient_glow", ambientGlow);
            appGlow = bool(json, "app_glow", appGlow);
            fadeRows = bool(json, "fade_rows", fadeRows);
            keyFilter = bool(json, "key_filter", keyFilter);
            gamepadPassthrough = bool(json, "gamepad_passthrough", gamepadPassthrough);
            consumeVolumeKeys = bool(json, "consume_volume_keys", consumeVolumeKeys);
            powerOnHome = bool(json, "power_on_home", powerOnHome);
            homeLongPressHome = bool(json, "home_long_press_home", homeLongPressHome);
            powerOnHomeAlways = bool(json, "power_on_home_always", powerOnHomeAlways);
            inputsConnectedOnly = bool(json, "inputs_connected_only", inputsConnectedOnly);
            dockGlass = bool(json, "dock_glass", dockGlass);
            dockEvenPadding = bool(json, "dock_even_padding", dockEvenPadding);
            dockBand = bool(json, "dock_band", dockBand);
            cinematicDots = bool(json, "cinematic_dots", cinematicDots);
            cinematicWhiteFocus = bool(json, "cinematic_white_focus", cinematicWhiteFocus);
            wifiStatusColor = bool(json, "wifi_status_color", wifiStatusColor);
            cinematicArt = integer(json, "cinematic_art", cinematicArt, 0, 100);
            cinematicScrim = integer(json, "cinematic_scrim", cinematicScrim, 0, 100);
            // A wallpaper_moods object in config replaces the resource moods completely. It does
            // so even when moods() filters every entry out and returns an empty map.
            JSONObject moods = json.optJSONObject("wallpaper_moods");
            if (moods != null) wallpaperMoods = moods(moods);
            wifiStatusWarnings = bool(json, "wifi_status_warnings", wifiStatusWarnings);
            dateBelowClock = bool(json, "date_below_clock", dateBelowClock);
            vpnPill = bool(json, "vpn_pill", vpnPill);
            locale = string(json, "locale", locale).trim();
            topBarApps = stringList(json, "top_bar_apps", topBarApps);
            showGreeting = bool(json, "show_greeting", showGreeting);
            headerWhite = bool(json, "header_white", headerWhite);
            clockWallpaper = bool(json, "clock_wallpaper", clockWallpaper);
            clockWallpaperDim = integer(json, "clock_wallpaper_dim", clockWallpaperDim, 0, 90);
            clockGlow = bool(json, "clock_glow", clockGlow);
            singleRow = bool(json, "single_row", singleRow);
            dockBandAll = bool(json, "dock_band_all", dockBandAll);
            // The config's raw strings are passed on here. The constructor reduces them to the
            // allowed names.
            glowStyle = string(json, "glow_style", glowStyle);
            glassStyle = string(json, "glass_style", glassStyle);
        }
        // Top-bar apps are hidden from the grid.
        for (String topBarApp : (List<String>) topBarApps) {
            if (!hiddenApps.contains(topBarApp)) hiddenApps.add(topBarApp);
        }

        SharedPreferences preferences =
                context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
        // The signature check runs only when storage is mounted. An unmounted start keeps the
        // overrides as they are, because the config file's state cannot be seen.
        if (externalPresent) {
            // A changed config file or theme revision drops the in-settings overrides.
            File revisionFile = external == null ? null : new File(external, "theme_revision");
            String revision = "absent";
            // The theme_revision file is read only when it exists and is at most 64 bytes long. A
            // single read is decoded as US-ASCII. An empty, oversized or failing read counts as
            // "absent".
            if (revisionFile != null && revisionFile.isFile() && revisionFile.length() <= 64) {
                try (InputStream input = new FileInputStream(revisionFile)) {
                    byte[] bytes = new byte[(int) revisionFile.length()];
                    int count = input.read(bytes);
                    if (count > 0) revision = new String(bytes, 0, count, StandardCharsets.US_ASCII);
                } catch (Exception ignored) {
                    revision = "absent";
                }
            }
            // The signature joins the config size and modification time with the revision text. A
            // 512-byte config modified at time M with no revision file gives "512@M:absent". With
            // no config at all it gives "absent:absent".
            String signature = (configFile == null || !configFile.isFile() ? "absent"
                    : configFile.length() + "@" + configFile.lastModified()) + ":" + revision;
            String previous = preferences.getString("theme_signature", null);
            // No stored signature means this is the first run. The current signature is saved, and
            // overrides are cleared only when a theme revision is present.
            if (previous == null) {
                SharedPreferences.Editor seed = preferences.edit();
                // On the first run, overrides are only dropped when a theme revision exists.
                if (!"absent".equals(revision)) {
                    // These removed keys must match the preference keys read below: columns,
                    // rows_below_dock, animations, advanced_effects, wallpaper_choice and
                    // dock_opacity. A new in-settings override that should reset with the theme
                    // has to be added to both remove chains.
                    seed.remove("columns").remove("animations").remove("advanced_effects")
                        .remove("rows_below_dock").remove("wallpaper_choice").remove("dock_opacity");
                }
                // commit writes synchronously, so the new signature is stored before this load
                // reads any preference values.
                seed.putString("theme_signature", signature).commit();
            } else if (!previous.equals(signature)) {
                // A changed config file or revision drops the overrides and records the new
                // signature in one commit.
                preferences.edit()
                    .remove("columns").remove("animations").remove("advanced_effects")
                    .remove("rows_below_dock").remove("wallpaper_choice").remove("dock_opacity")
                    .putString("theme_signature", signature).commit();
            }
        }
        // A stored columns value outside 4-7 is ignored. For example, stored 3 keeps the config or
        // resource value.
        int storedColumns = preferences.getInt("columns", columns);
        if (storedColumns >= 4 && storedColumns <= 7) columns = storedColumns;
        int storedRowsBelowDock = preferences.getInt("rows_below_dock", rowsBelowDock);
        if (storedRowsBelowDock >= 0 && storedRowsBelowDock <= 3) rowsBelowDock = storedRowsBelowDock;
        // Boolean overrides need no range check, because a missing key falls back to the value
        // already merged.
        animations = preferences.getBoolean("animations", animations);
        advancedEffects = preferences.getBoolean("advanced_effects", advancedEffects);

        // wallpaper.jpg counts only when it is a regular, non-empty file in the external
        // directory.
        File wallpaperFile = external == null ? null : new File(external, "wallpaper.jpg");
        if (wallpaperFile != null && (!wallpaperFile.isFile() || wallpaperFile.length() <= 0)) {
            wallpaperFile = null;
        }
        // With no config, or no boolean wallpaper key, the wallpaper is enabled.
        boolean wallpaperEnabled = json == null || bool(json, "wallpaper", true);
        if (!wallpaperEnabled) wallpaperFile = null;
        // Rotation has no resource default. A value outside 0-1440 minutes, or no config, means 0,
        // which is a single wallpaper.
        int wallpaperRotationMinutes = json == null ? 0
                : integer(json, "wallpaper_rotation_minutes", 0, 0, 1440);
        int wallpaperDim = json == null ? 0 : integer(json, "wallpaper_dim", 0, 0, 90);
        // Dock opacity takes the resource default, then a config value in 30-100, then a stored
        // value in 30-100.
        int shippedDockOpacity = resources.getInteger(R.integer.dock_opacity);
        int dockOpacity = json != null
                ? integer(json, "dock_opacity", shippedDockOpacity, 30, 100) : shippedDockOpacity;
        // An in-settings dock opacity (30-100) overrides the config.
        int persistedDockOpacity = preferences.getInt("dock_opacity", -1);
        if (persistedDockOpacity >= 30 && persistedDockOpacity <= 100) dockOpacity = persistedDockOpacity;
        // Only the exact lowercase strings "shuffle" and "sequential" are kept. "Sequential" or
        // any other text becomes "shuffle".
        String wallpaperOrder = json == null ? "shuffle" : string(json, "wallpaper_order", "shuffle");
        if (!"sequential".equals(wallpaperOrder) && !"shuffle".equals(wallpaperOrder)) {
            wallpaperOrder = "shuffle";
        }
        // With rotation on, storage present and wallpaper enabled, the list holds every image
        // Lunar.images returns from wallpapers/. If that yields nothing, or rotation is off,
        // wallpaper.jpg is used when it is valid.
        ArrayList wallpapers = new ArrayList<>();
        if (wallpaperRotationMinutes > 0 && external != null && wallpaperEnabled) {
            wallpapers.addAll(Lunar.images(new File(external, "wallpapers")));
        }
        if (wallpapers.isEmpty() && wallpaperFile != null) wallpapers.add(wallpaperFile);
        // A stored wallpaper_choice picks from every wallpapers/ file, even when wallpaper is false;
        // "none" clears the wallpapers.
        String persistedWallpaper = preferences.getString("wallpaper_choice", null);
        // Computed without regard to rotation or the wallpaper flag, so a stored choice can name a
        // wallpapers/ image even when config disabled wallpapers.
        List availableWallpapers = external == null ? Collections.emptyList()
                : Lunar.images(new File(external, "wallpapers"));
        List selectedWallpaper = null;
        if (persistedWallpaper != null) {
            if ("none".equals(persistedWallpaper)) {
                selectedWallpaper = Collections.emptyList();
            } else {
                // The stored name is first looked up among the wallpapers/ images. It then falls
                // back to wallpaper.jpg when the name equals that file's name.
                File chosen = Lunar.find(availableWallpapers, persistedWallpaper);
                if (chosen == null && wallpaperFile != null
                        && persistedWallpaper.equals(wallpaperFile.getName())) {
                    chosen = wallpaperFile;
                }
                // A choice that no longer resolves, for example because the file was removed,
                // leaves selectedWallpaper null. The config-driven list above then stays in
                // effect.
                if (chosen != null) selectedWallpaper = Collections.singletonList(chosen);
            }
        }
        // A resolved choice replaces the whole cycle with that one file, and "none" empties it.
        // wallpaperFile and wallpaperEnabled are updated to match the choice.
        if (selectedWallpaper != null) {
            wallpapers.clear();
            wallpapers.addAll(selectedWallpaper);
            wallpaperFile = selectedWallpaper.isEmpty() ? null : (File) selectedWallpaper.get(0);
            wallpaperEnabled = !selectedWallpaper.isEmpty();
        }

        // Without config.json, or without a usable festival name, the festival stays
        // Festival.NONE.
        Festival festival = Festival.NONE;
        if (json != null) {
            // The festival name is trimmed and lowercased with the root locale. It must be 1 to 40
            // characters, and a longer name disables the festival.
            String name = string(json, "festival", "").trim().toLowerCase(Locale.ROOT);
            String until = string(json, "festival_until", "");
            String greeting = string(json, "greeting", "");
            String accent = string(json, "accent_color", "");
            if (!name.isEmpty() && name.length() <= 40) {
                try {
                    // festival_until must be an ISO yyyy-MM-dd date. A blank value means no end
                    // date. An unparseable one throws and leaves Festival.NONE, dropping the
                    // greeting and accent too.
                    LocalDate end = until == null || until.trim().isEmpty()
                            ? null : LocalDate.parse(until.trim());
                    String message = greeting == null ? ""
                            : Cards.cleanLabel(greeting, "");
                    // #RRGGBB is the only accepted form a config may carry;
                    // anything else (or absence) leaves accent off.
                    int color = 0;
                    String hex = accent == null ? "" : accent.trim();
                    // "#1a2B3c" gives 0xFF1A2B3C with alpha forced opaque. "#FFF", "1A2B3C" and
                    // "#80112233" all leave the accent at 0.
                    if (hex.matches("#[0-9A-Fa-f]{6}")) {
                        color = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
                    }
                    festival = new Festival(name, end, message, color);
                } catch (DateTimeParseException ignored) { }
            }
        }

        // The constructor receives Lunar.reduced's answer for this context and the configured
        // flag, not the raw reduced_motion value.
        boolean quiet = Lunar.reduced(context, reducedMotion);
        // raceCalendar reads race_calendar from the config. An absent or malformed calendar gives
        // an empty list.
        List raceCalendar = json == null ? Collections.emptyList() : raceCalendar(json);

        // Clamp values before building the config.
        int safeColumns = Math.max(1, columns);
        // rowsBelowDock is already limited to 0-3 by both layers, and the clamps below repeat
        // those limits on the final values.
        int safeRowsBelowDock = Math.max(0, rowsBelowDock);
        int safeSkyIntensity = Math.max(0, Math.min(100, skyIntensity));
        // The config and resource values for sky intensity and clock dim are clamped here rather
        // than rejected.
        int safeClockWallpaperDim = Math.max(0, Math.min(90, clockWallpaperDim));
        boolean safeSingleRow = singleRow && dockRow;  // single_row only applies with dock_row
        // Arguments follow the constructor's parameter order, not the field order. cinematicScrim
        // comes before cinematicArt, and many neighboring booleans would still compile if swapped.
        return new Config(dockApps, fillDock, hiddenApps, libraryApps, liveTvPackage, liveTvAction,
                liveTvInputId,
                packageMap(launchActions), packageMap(appLabels), packageMap(appBanners),
                sourcePanelService, sourcePanelAction, sourcePanelExtra, coocaaSources,
                inputAction, inputSources, inputUriScheme, safeColumns, safeRowsBelowDock,
                animations, advancedEffects,
                shamsiDate, greetingName, moduleCards, quiet, bootToLiveTv, openOnStartChoice,
                dockTitle, dockRow, topMenu,
                launcherSettingsButton, reorderButton, showNetworkPill, showInputsPill,
                iconOnlyButtons, iconOnlyInputs, libraryButton, showLibraryPill, wifiLabelWidth,
                alwaysShowNames, wallpaperTrueColor,
                focusOvershoot, vpnApp, showHomeSettingsShortcut, showStats, appLibrary,
                librarySelection, libraryOkOpens, uniformTiles, backgroundColor, safeSkyIntensity,
                settingsKeycodes, settingsKeyPanel,
                restoreKeyServices, wallpaperEnabled, wallpapers, wallpaperRotationMinutes, wallpaperDim,
                dockOpacity, wallpaperOrder,
                festival, inputKeycodes, appKeys, stockHomeRedirect, raceCalendar, cinematicHome,
                ambientGlow, appGlow, fadeRows, keyFilter, dockGlass, glowStyle,
                wallpaperCaptions, handleViewInputs, tileMenu, dockEvenPadding, dockBand,
                cinematicDots, cinematicWhiteFocus, wifiStatusColor, cinematicScrim, cinematicArt,
                wallpaperMoods, gamepadPassthrough, consumeVolumeKeys, powerOnHome, homeLongPressHome,
                wifiStatusWarnings, topBarApps, showGreeting, headerWhite, clockWallpaper,
                safeClockWallpaperDim, clockGlow, glassStyle, safeSingleRow, dockBandAll,
                lunarDate, lunarUtcOffset, dateBelowClock, vpnPill, locale, powerOnHomeAlways,
                inputsConnectedOnly);
    }

    /** Parses package=value entries; entries without a package or a value are skipped. */
    public static HashMap packageMap(List entries) {
        // Splits each entry at its first '=' and trims both parts. "pkg = a=b" maps pkg to "a=b",
        // while "=x", "noequals" and "pkg=" are skipped. A repeated package keeps its last value.
        HashMap map = new HashMap<>();
        for (String entry : (List<String>) entries) {
            int separator = entry.indexOf('=');
            if (separator <= 0) continue;
            String packageName = entry.substring(0, separator).trim();
            String value = entry.substring(separator + 1).trim();
            if (!packageName.isEmpty() && !value.isEmpty()) map.put(packageName, value);
        }
        return map;
    }

    /** Race weekend schedule; malformed sessions are skipped. */
    public static ArrayList raceCalendar(JSONObject json) {
        // Returns an empty list when race_calendar is missing or not an array. Rounds that are not
        // objects, or that have no sessions array, are skipped.
        ArrayList races = new ArrayList<>();
        JSONArray rounds = json.optJSONArray("race_calendar");
        if (rounds == null) return races;
        for (int index = 0; index < rounds.length(); index++) {
            JSONObject round = rounds.optJSONObject(index);
            JSONArray sessions = round == null ? null : round.optJSONArray("sessions");
            if (sessions == null) continue;
            ArrayList parsed = new ArrayList<>();
            for (int sessionIndex = 0; sessionIndex < sessions.length(); sessionIndex++) {
                JSONObject session = sessions.optJSONObject(sessionIndex);
                if (session == null) continue;
                // A session needs a non-blank name and a start that Instant.parse accepts, in ISO
                // form with a zone such as a trailing Z. A missing start parses "" and is skipped.
                String name = session.optString("name", "").trim();
                try {
                    if (!name.isEmpty()) {
                        parsed.add(new RaceWeekend.Session(
                                name, Instant.parse(session.optString("start", ""))));
                    }
                } catch (DateTimeParseException ignored) {
                }
            }
            if (!parsed.isEmpty()) {
                // A round with at least one good session is kept. It defaults to round 0, the name
                // "Grand Prix" and an empty place when those fields are absent.
                races.add(new RaceWeekend.Race(round.optInt("round", 0),
                        round.optString("name", "Grand Prix").trim(),
                        round.optString("place", "").trim(), parsed));
            }
        }
        return races;
    }

    /**
     * Keeps only known moods and valid collection images, then freezes the collections.
     */
    public static Map moods(JSONObject json) {
        // Only the first three names in Lunar.ALL are consulted, and other keys in the object are
        // ignored. Each mood's names are trimmed, filtered by ThemeFiles.collectionImage and
        // collected into a set, so duplicates collapse.
        HashMap moods = new HashMap<>();
        String[] moodNames = Lunar.ALL;
        for (int moodIndex = 0; moodIndex < 3; moodIndex++) {
            String mood = moodNames[moodIndex];
            JSONArray entries = json.optJSONArray(mood);
            if (entries == null) continue;
            HashSet names = new HashSet<>();
            for (int index = 0; index < entries.length(); index++) {
                String name = entries.optString(index, "").trim();
                if (ThemeFiles.collectionImage(name)) names.add(name);
            }
            // A mood whose entries are all rejected is left out of the map rather than stored as
            // an empty set.
            if (!names.isEmpty()) moods.put(mood, Collections.unmodifiableSet(names));
        }
        return Collections.unmodifiableMap(moods);
    }

    /**
     * Returns null for a null path, a non-file, a file over 64 KB, or any read or parse failure.
     * Every failure except a missing file is logged.
     */
    public static JSONObject read(File file) {
        if (file == null || !file.isFile()) return null;
        // Files over 64 KB are ignored.
        if (file.length() > 64L * 1024L) {
            Log.w("DaldaNo.Config", "ignoring " + file + ": larger than 64 KB");
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            // The int cast is within range because the size check above caps the length at 64 KB.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                // A stream that ends early stops the loop. Only the bytes actually read are
                // decoded.
                if (count <= 0) break;
                offset += count;
            }
            String content = new String(bytes, 0, offset, StandardCharsets.UTF_8);
            // Strip a UTF-8 byte-order mark if a tool saved the file with one.
            if (content.startsWith("\uFEFF")) content = content.substring(1);
            // The top level must be a JSON object. A file holding an array or plain text throws,
            // is logged and yields null.
            return new JSONObject(content);
        } catch (Exception exception) {
            Log.w("DaldaNo.Config", "ignoring " + file + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Only a JSON string counts, and it is trimmed. A number, a boolean or JSON null returns the
     * fallback, so "columns": 5 read here would keep the fallback.
     */
    public static String string(JSONObject json, String key, String fallback) {
        Object value = json.opt(key);
        return value instanceof String ? ((String) value).trim() : fallback;
    }

    /**
     * Any JSON array replaces the fallback, even when filtering leaves it empty. ["", 5] gives an
     * empty list, not the fallback.
     */
    public static List stringList(JSONObject json, String key, List fallback) {
        Object value = json.opt(key);
        if (!(value instanceof JSONArray)) return fallback;
        JSONArray array = (JSONArray) value;
        ArrayList result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            Object item = array.opt(index);
            if (item instanceof String && !((String) item).trim().isEmpty()) {
                result.add(((String) item).trim());
            }
        }
        return result;
    }

    /**
     * Out-of-range values are rejected rather than clamped. Columns 12 with the range 1-8 keeps
     * the earlier value, and the string "6" is not a Number, so it also falls back.
     */
    public static int integer(JSONObject json, String key, int fallback, int min, int max) {
        Object value = json.opt(key);
        // JSON has no int/float distinction, so 6.5 lands here too and truncates.
        if (!(value instanceof Number)) return fallback;
        int base = ((Number) value).intValue();
        return base >= min && base <= max ? base : fallback;
    }

    /**
     * Only a JSON boolean counts. The strings "true" and "false", and numbers such as 1, return
     * the fallback.
     */
    public static boolean bool(JSONObject json, String key, boolean fallback) {
        Object value = json.opt(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /**
     * The array is taken only as a whole. Every entry must be a number whose int value is at least
     * 1, so [23, 0] or [23, "x"] returns the fallback. An empty array replaces the fallback with
     * no keycodes.
     */
    public static int[] intArray(JSONObject json, String key, int[] fallback) {
        Object value = json.opt(key);
        if (!(value instanceof JSONArray)) return fallback;
        JSONArray array = (JSONArray) value;
        int[] result = new int[array.length()];
        for (int index = 0; index < array.length(); index++) {
            Object item = array.opt(index);
            if (!(item instanceof Number) || (result[index] = ((Number) item).intValue()) < 1) {
                return fallback;
            }
        }
        return result;
    }
}
