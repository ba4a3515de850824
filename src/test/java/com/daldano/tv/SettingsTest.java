/*
 * These Robolectric tests run on a TV-sized landscape configuration and drive the launcher's
 * settings screens, the quick settings panel, the home settings button and its popup menus,
 * metrics sharing, and the config import. Each test clicks views directly and checks the results:
 * stored preferences, intents that were started with their request codes, toasts, and the home
 * grid's column count. setUp turns touch mode off, installs one fake app through FakeApps, and
 * clears the static TvMetrics.instance. The row and collect helpers find a menu or panel row by
 * its visible title. idle drains the main looper's due tasks before assertions that depend on
 * posted work.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Launcher settings, quick settings, the home's settings button, metrics and the config import. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {
    /**
     * Set again in setUp, so each test gets the current application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With touch mode off, views take focus as they do when driven by a remote's keys.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        FakeApps.install(app, "com.example.alpha");
        // Clearing the static field keeps a value left by an earlier test in the same process from
        // carrying over.
        TvMetrics.instance = null;
    }

    @After
    public void resetLocale() {
        // configJsonSetsTheGridAndTheLanguage changes the default locale to German, so each test
        // ends by resetting it to US.
        Locale.setDefault(Locale.US);
    }

    private SharedPreferences settings() {
        // These are the preferences the assertions read; mode 0 is private.
        return app.getSharedPreferences("launcher_settings", 0);
    }

    /** The next activity started, by any activity of the app. */
    private static ShadowActivity.IntentForResult next(Activity any) {
        // Each call takes the next recorded start off the queue, so a second call gives a later
        // start, not the same one.
        return shadowOf(any).getNextStartedActivityForResult();
    }

    private static void idle() {
        // Runs only the tasks due now on the main looper; it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int columns(MainActivity home) {
        // The grid's span count is its number of columns.
        return ((GridLayoutManager) home.grid.getLayoutManager()).getSpanCount();
    }

    /** The rows of the popup menu shown last, by their title. */
    private View row(String title) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        List<View> found = new ArrayList<>();
        collect(popup.getContentView(), title, found);
        // If several rows match, the first one in depth-first order wins; null means no row has
        // that title.
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, String title, List<View> found) {
        // contentEquals compares characters, so styled text with the same characters still
        // matches.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
            found.add(row);
        }
        // Children are searched even after a match, so every row with the title is collected.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), title, found);
    }

    @Test
    public void launcherSettingsGiveTheHomeGridItsColumnsAfterBack() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Before any choice is made, the home grid shows 4 columns.
        assertEquals(4, columns(home.get()));
        home.get().findViewById(R.id.btnSettings).performClick();
        ShadowActivity.IntentForResult started = next(home.get());
        // Home starts launcher settings with request code 42; the result is handed back below with
        // that same code.
        assertEquals(42, started.requestCode);
        // Home is paused and stopped, as when the settings screen covers it.
        home.pause().stop();
        ActivityController<LauncherSettingsActivity> controller =
                Robolectric.buildActivity(LauncherSettingsActivity.class, started.intent).setup();
        LauncherSettingsActivity screen = controller.get();
        screen.findViewById(R.id.columns5).performClick();
        screen.findViewById(R.id.rows2).performClick();
        SettingsPreview preview = screen.findViewById(R.id.settingsPreview);
        assertEquals(5, preview.columns);
        assertEquals(2, preview.rows);
        assertTrue(screen.findViewById(R.id.columns5).isSelected());
        // The two choices above leave settings_revision at 2.
        assertEquals(2, settings().getLong("settings_revision", 0));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is not delivered automatically here, so the test passes the settings screen's
        // result code and intent to home before restarting it.
        home.get().onActivityResult(42, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        home.restart().resume();
        // Lets work posted during resume run before the column count is checked.
        idle();
        assertEquals(5, columns(home.get()));
        assertEquals(2, Config.load(app).rowsBelowDock);
    }

    @Test
    public void launcherSettingsChoicesAndFollowTheme() {
        // Setting this up front lets the later follow-theme step show that it removes this key as
        // well.
        settings().edit().putInt("screensaver_minutes", 60).commit();
        LauncherSettingsActivity screen = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        screen.findViewById(R.id.dock50).performClick();
        screen.findViewById(R.id.advancedChoice).performClick();
        // Effects need the warning confirmed.
        Dialog warning = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) warning).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted before the stored flag is read.
        idle();
        assertTrue(settings().getBoolean("advanced_effects", false));
        // Animations off takes the effects with them.
        screen.findViewById(R.id.animationsChoice).performClick();
        // With a default of true, this passes only when false is stored, not when the key is
        // missing.
        assertFalse(settings().getBoolean("advanced_effects", true));
        assertEquals(50, Config.load(app).dockOpacity);
        // Open on start: an app choice records this boot, so it opens from the next boot on.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 3);
        // The second list item, index 1, is the app chosen below.
        screen.findViewById(R.id.openOnStartChoice).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("com.example.alpha", settings().getString("open_on_start", ""));
        // The boot count set above (3) is what the choice records.
        assertEquals(3, app.getSharedPreferences("boot", 0).getInt("live_tv_boot", -1));
        assertEquals("Open on start: Alpha", ((TextView) screen.findViewById(R.id.openOnStartChoice)).getText().toString());
        // Follow theme drops the five keys checked below and selects its own choice.
        screen.findViewById(R.id.followThemeChoice).performClick();
        for (String key : new String[] {"dock_opacity", "animations", "advanced_effects", "screensaver_minutes", "open_on_start"})
            assertFalse(key, settings().contains(key));
        assertTrue(screen.findViewById(R.id.followThemeChoice).isSelected());
        // The loop below waits up to 5 s of real time, yielding and idling the main looper, until
        // the choice is enabled again. Only then is the toast checked.
        screen.findViewById(R.id.clearScreensaverCacheChoice).performClick();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !screen.findViewById(R.id.clearScreensaverCacheChoice).isEnabled(); idle()) Thread.yield();
        assertEquals(app.getString(R.string.screensaver_cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pondModeShowsThePondOptions() {
        settings().edit().putString("desktop_mode", "pond").commit();
        LauncherSettingsActivity screen = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        // In pond mode the title changes and the screensaver choice is hidden.
        assertEquals(app.getString(R.string.pond_settings), ((TextView) screen.findViewById(R.id.settingsTitle)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.screensaverChoice).getVisibility());
        screen.findViewById(R.id.pondCountChoice).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Picking list index 2 stores the value at index 2 of PondOption.COUNT.values under its
        // key.
        assertEquals(PondOption.COUNT.values[2], settings().getInt(PondOption.COUNT.key, 0));
    }

    @Test
    public void quickSettingsRowsStartTheirScreens() {
        // The order of these titles fixes the indices checked against the intents below: for
        // example, index 5 is launcher settings.
        int[] titles = {R.string.inputs, R.string.tv_settings, R.string.quick_picture, R.string.quick_network,
                R.string.quick_apps, R.string.launcher_settings, R.string.cloud_settings, R.string.child_lock_settings};
        List<Intent> intents = new ArrayList<>();
        for (int title : titles) {
            // Each click finishes the panel, so every title gets a fresh one.
            QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
            List<View> rows = new ArrayList<>();
            collect(panel.findViewById(R.id.rows), app.getString(title), rows);
            rows.get(0).performClick();
            assertTrue(panel.isFinishing());
            intents.add(next(panel).intent);
        }
        assertEquals("com.android.tv.action.VIEW_INPUTS", intents.get(0).getAction());
        assertEquals(Settings.ACTION_SETTINGS, intents.get(1).getAction());
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, intents.get(2).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intents.get(3).getAction());
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, intents.get(4).getAction());
        assertEquals("com.daldano.tv.action.LAUNCHER_SETTINGS", intents.get(5).getAction());
        assertEquals(CloudSettingsActivity.class.getName(), intents.get(6).getComponent().getClassName());
        assertEquals(ChildSettingsActivity.class.getName(), intents.get(7).getComponent().getClassName());
        // The launcher settings request reaches home, which opens launcher settings for result.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intents.get(5)).setup().get();
        idle();
        ShadowActivity.IntentForResult settings = next(home);
        assertEquals(LauncherSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(42, settings.requestCode);
        assertFalse(home.isFinishing());
    }

    @Test
    public void aMissingSettingsScreenSaysNotAvailable() {
        // With activity checking on, a start that no activity resolves fails. The picture settings
        // row then shows not_available and the panel still finishes.
        shadowOf(app).checkActivities(true);
        QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        List<View> rows = new ArrayList<>();
        collect(panel.findViewById(R.id.rows), app.getString(R.string.quick_picture), rows);
        rows.get(0).performClick();
        assertEquals(app.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void desktopModeDialogSwitchesToPondAndBack() {
        // The pond pass runs first: the simple-mode check mark is visible because simple is still
        // current. In the second pass, after pond was chosen, the mark is invisible.
        for (String mode : new String[] {"pond", "simple"}) {
            QuickSettingsActivity panel = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
            List<View> rows = new ArrayList<>();
            collect(panel.findViewById(R.id.rows), app.getString(R.string.desktop_mode_title), rows);
            rows.get(0).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            boolean pond = mode.equals("pond");
            assertEquals(pond ? View.VISIBLE : View.INVISIBLE, dialog.findViewById(R.id.simpleModeCheck).getVisibility());
            dialog.findViewById(pond ? R.id.desktopModePond : R.id.desktopModeSimple).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(mode, settings().getString("desktop_mode", null));
            assertEquals(MainActivity.class.getName(), next(panel).intent.getComponent().getClassName());
            assertTrue(panel.isFinishing());
        }
        // Two mode switches leave settings_revision at 2.
        assertEquals(2, settings().getLong("settings_revision", 0));
    }

    @Test
    public void settingsButtonMenusOpenControlCenterAndTopMenuRows() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A long click returns true only when a listener handled it.
        assertTrue(home.findViewById(R.id.btnSettings).performLongClick());
        row(app.getString(R.string.desktop_control_center)).performClick();
        assertEquals(QuickSettingsActivity.class.getName(), next(home).intent.getComponent().getClassName());
        assertTrue(row(app.getString(R.string.reorder)) != null);

        // A new home is built after the config is written, so this menu reflects the top menu
        // being on and the launcher settings button being off.
        KeyServicesTest.config(app, "{\"top_menu\": true, \"launcher_settings_button\": false}");
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnSettings).performClick();
        assertTrue(row(app.getString(R.string.inputs)) != null);
        row(app.getString(R.string.quick_network)).performClick();
        assertEquals(QuickSettingsActivity.class.getName(), next(home).intent.getComponent().getClassName());
        // Without the launcher settings button, the menu opens the system settings.
        row(app.getString(R.string.settings)).performClick();
        assertEquals(Settings.ACTION_SETTINGS, next(home).intent.getAction());
    }

    @Test
    public void homeSettingsTileOpensSystemHomeSettingsWithHelp() {
        Activity tile = Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
        assertEquals(Settings.ACTION_HOME_SETTINGS, next(tile).intent.getAction());
        assertEquals(app.getString(R.string.home_settings_help), ShadowToast.getTextOfLatestToast());
        assertTrue(tile.isFinishing());
        // After activity checking is turned on, nothing resolves the home settings action, so a
        // second launch shows not_available instead.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(HomeSettingsActivity.class).setup();
        assertEquals(app.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void metricsRecordALaunchOnlyWhileSharingIsOn() throws Exception {
        File outbox = TvMetrics.outbox(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        // With sharing off, a launch writes no outbox file.
        assertFalse(outbox.exists());

        // The share switch is the view holding focus in the metrics screen's content.
        Switch share = (Switch) ((ViewGroup) Robolectric.buildActivity(MetricsSettingsActivity.class).setup().get()
                .findViewById(android.R.id.content)).findFocus();
        share.performClick();
        assertTrue(TvCloud.prefs(app).getBoolean("metrics_v3", false));
        home.grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        List<String> lines = Files.readAllLines(outbox.toPath());
        // One launch with sharing on gives exactly one JSON line.
        assertEquals(1, lines.size());
        org.json.JSONObject event = new org.json.JSONObject(lines.get(0));
        assertEquals("launch_app", event.getString("name"));
        assertEquals("home", event.getString("detail"));

        share.performClick();
        // Turning sharing off removes metrics_install, and the third launch leaves the line count
        // at 1.
        assertFalse(TvCloud.prefs(app).contains("metrics_install"));
        home.grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        assertEquals(1, Files.readAllLines(outbox.toPath()).size());
    }

    @Test
    public void configJsonSetsTheGridAndTheLanguage() throws Exception {
        KeyServicesTest.config(app, "{\"columns\": 6, \"locale\": \"de\"}");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, columns(home));
        assertEquals("de", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The process default locale changes too, which the @After method restores.
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void configImportLayersAndThemeChanges() throws Exception {
        // The text starts with a byte-order mark; it holds an out-of-range rows_below_dock of 9
        // and a locale that is a language name rather than a tag.
        KeyServicesTest.config(app, "\uFEFF{\"columns\": 6, \"rows_below_dock\": 9, \"locale\": \"Deutsch\"}");
        assertEquals(6, Config.load(app).columns);
        // Out of range keeps the resource value; a locale that is no language tag is ignored.
        assertEquals(1, Config.load(app).rowsBelowDock);
        // wrap returns the same context when no locale is applied.
        assertEquals(app, LauncherLocale.wrap(app));
        // On-TV choices override the file until the theme changes.
        settings().edit().putInt("columns", 5).putInt("screensaver_minutes", 10).commit();
        // A column count chosen on the TV (5) overrides the file's 6.
        assertEquals(5, Config.load(app).columns);
        // Writing a theme revision of "2" brings back the file's 6 columns. It clears the on-TV
        // columns choice and keeps screensaver_minutes.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "theme_revision"))) {
            out.write("2".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(6, Config.load(app).columns);
        assertFalse(settings().contains("columns"));
        assertTrue(settings().contains("screensaver_minutes"));
        // Unmounted storage keeps the last copy of the file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        // After storage is unmounted, the load still gives 6 columns.
        assertEquals(6, Config.load(app).columns);
    }
}
