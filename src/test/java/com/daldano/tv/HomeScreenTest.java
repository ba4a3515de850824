/*
 * Robolectric tests that start MainActivity on a landscape TV configuration with fake installed
 * apps and a written config file, then drive it through key presses, broadcasts and time zone
 * switches. They check tile order, header text, focus and the intents the activity starts. setUp
 * clears the static focus memory and aligns SystemClock before each test, and tearDown restores
 * the default time zone that hour() changes. start installs the apps, writes config.json, builds
 * the activity and wires followFocus so getCurrentFocus tracks view focus. press mimics the view
 * root's arrow handling, and idle advances the main looper so posted work runs.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen as the system starts it: tiles, header, launching, navigation and updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeScreenTest {
    private Application app;
    private ActivityController<MainActivity> home;
    /**
     * Captured when the test instance is built, before any test calls hour(), because hour()
     * changes the JVM-wide default zone and later tests would otherwise see a shifted local time.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With touch mode off, views can take focus from key navigation as they would under a
        // remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Framework time (clock views, handlers) runs from the machine's time, as the app's own does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A fresh process: no focus remembered from an earlier home screen.
        MainActivity.lastFocused = 0;
        MainActivity.lastFocusedKey = null;
    }

    @After
    public void tearDown() {
        // Undoes hour() so the next test starts from the machine's own zone.
        TimeZone.setDefault(zone);
    }

    /** Puts the local hour at {@code hour} by choosing the time zone. */
    static void hour(int hour) {
        // Gives an offset in -12..11 that moves the current UTC hour to the wanted hour: for hour
        // 9 at 20 UTC, floorMod(9 - 20 + 12, 24) - 12 = -11, so local time is 20 - 11 = 9; for
        // hour 14 at 3 UTC, floorMod(23, 24) - 12 = 11, so 3 + 11 = 14.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d always prints a sign and two digits: -11 becomes "GMT-11:00" and 5 becomes
        // "GMT+05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * The apps are installed and the config written before the activity is built, so its setup
     * already sees them; config must be a JSON object text or null.
     */
    private MainActivity start(String config, String... apps) throws Exception {
        for (String pkg : apps) FakeApps.install(app, pkg);
        // Reduced motion, whatever this machine's memory and cores would choose.
        Files.writeString(new File(app.getFilesDir(), "config.json").toPath(),
                "{\"reduced_motion\": true" + (config == null ? "}" : ", " + config.substring(1)));
        home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        // followFocus runs after idle so the seed focus is whatever view the first layout pass
        // focused.
        return followFocus(home.get());
    }

    /** The activity's current focus follows its views' focus, as on a device. */
    static MainActivity followFocus(MainActivity a) {
        View decor = a.getWindow().getDecorView();
        // Seeds the shadow's current focus with the view that holds focus now; the listener below
        // then keeps it in step with every later focus change.
        shadowOf(a).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(a).setCurrentFocus(now));
        return a;
    }

    static void idle() {
        // Advances the looper clock by 500 ms and runs every task due within that window; work
        // posted for later than that stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A key as the view root delivers it: an arrow that no view takes moves the focus. */
    static void press(View window, int code) {
        // Each key is sent as a down and then an up event with repeat count 0; only non-arrow
        // codes map to direction 0, so a code such as 1001 is merely dispatched.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                    ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            long now = SystemClock.uptimeMillis();
            // The fallback focus move happens only for an arrow down event that no view consumed,
            // which is the case the view root itself handles on a device.
            if (window.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0))
                    || action == KeyEvent.ACTION_UP || direction == 0) continue;
            // focusSearch starts from the currently focused view; with nothing focused no move is
            // made.
            View next = window.findFocus() == null ? null : window.findFocus().focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        // A single idle after both events lets focus changes and anything posted by the key
        // handlers settle before the caller asserts.
        idle();
    }

    private void press(int code) {
        // home.get() is read at each call, so presses reach whichever activity instance the
        // controller currently holds.
        press(home.get().getWindow().getDecorView(), code);
    }

    private static List<String> tiles(MainActivity a) {
        // Labels come in adapter order, which is the order the tiles appear on screen.
        List<String> labels = new ArrayList<>();
        // Empty dock slots hold no app.
        for (AppAdapter.Entry e : a.adapter.items) if (e.kind != 3) labels.add(e.label);
        return labels;
    }

    private ComponentName started() {
        // Each call removes one intent from the shadow's started-activity queue, so every launch
        // needs its own call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent.getComponent();
    }

    @Test
    public void startShowsSavedOrderDockFirstAndTheHeader() throws Exception {
        hour(9);
        // The file's dock line names the same package as dock_apps below, so the saved ranks are
        // honoured; compare savedOrderOfAnotherDockIsIgnored.
        Files.writeString(new File(app.getFilesDir(), "order.txt").toPath(), "tvhome-order 1\ndock com.example.delta\n"
                + "docked 1\ncom.example.delta/.Main\ncom.example.gamma/.Main\ncom.example.alpha/.Main\n");
        MainActivity a = start("{\"dock_apps\": [\"com.example.delta\"], \"shamsi_date\": true, \"lunar_date\": true}",
                "com.example.alpha", "com.example.beta", "com.example.gamma", "com.example.delta");

        // Saved ranks first, the unranked app after them; the dock is counted from the saved order.
        assertEquals(List.of("Delta", "Gamma", "Alpha", "Beta"), tiles(a));
        assertEquals(1, a.adapter.docked);
        assertEquals(0, a.focusedTilePosition());
        // Greeting and clock tell the same hour.
        assertEquals("Good morning", a.greeting.getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.clock)).getText().toString().startsWith("9:"));
        // The expected Shamsi date is computed on its own with ICU's Persian calendar in the same
        // default zone, then formatted as day, month name resource, year.
        android.icu.util.Calendar persian = android.icu.util.Calendar.getInstance(
                android.icu.util.TimeZone.getTimeZone(TimeZone.getDefault().getID()),
                new android.icu.util.ULocale("en@calendar=persian"));
        assertEquals(persian.get(android.icu.util.Calendar.DAY_OF_MONTH) + " "
                + a.getString(Shamsi.MONTHS[persian.get(android.icu.util.Calendar.MONTH)]) + " "
                + persian.get(android.icu.util.Calendar.YEAR), a.shamsiDate.getText().toString());
        // The text is the failure message, so a mismatch shows the actual lunar line.
        assertTrue(a.lunarDate.getText().toString(), a.lunarDate.getText().toString()
                .matches("Lunar ([1-9]|[12][0-9]|30)/(leap )?([1-9]|1[0-2]), [A-Z][a-z]+ [A-Z][a-z]+ year"));
        // The dates take no room above the greeting: its text ends above the hero title's text.
        TextView heroName = a.findViewById(R.id.heroName);
        int[] greeting = new int[2], hero = new int[2];
        a.greeting.getLocationInWindow(greeting);
        heroName.getLocationInWindow(hero);
        // Bottom of the greeting's glyphs is its top plus baseline plus descent; the hero's glyph
        // top adds ascent, which is negative, to its baseline.
        int greetingBottom = greeting[1] + a.greeting.getBaseline() + a.greeting.getPaint().getFontMetricsInt().descent;
        int heroTop = hero[1] + heroName.getBaseline() + heroName.getPaint().getFontMetricsInt().ascent;
        assertTrue(greetingBottom + " <= " + heroTop, greetingBottom <= heroTop);
        for (int id : new int[] {R.id.btnWifi, R.id.btnReorder, R.id.btnSettings})
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
    }

    @Test
    public void greetingFollowsTheHour() throws Exception {
        MainActivity a = start(null);
        // Hours come in pairs at each edge, so both sides of the 5, 12, 17 and 22 boundaries are
        // checked.
        String[] expected = {"Good night", "Good morning", "Good morning", "Good afternoon", "Good afternoon",
                "Good evening", "Good evening", "Good night"};
        int[] hours = {4, 5, 11, 12, 16, 17, 21, 22};
        for (int i = 0; i < hours.length; i++) {
            hour(hours[i]);
            // Called directly after each zone switch, since no broadcast tells the activity the
            // zone changed.
            a.updateGreeting();
            assertEquals("hour " + hours[i], expected[i], a.greeting.getText().toString());
        }
    }

    @Test
    public void savedOrderOfAnotherDockIsIgnored() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "order.txt").toPath(),
                "tvhome-order 1\ndock com.example.alpha\ndocked 1\ncom.example.alpha/.Main\ncom.example.beta/.Main\n");
        // The saved file's dock line names alpha but the config docks gamma, so the saved ranks
        // are dropped.
        MainActivity a = start("{\"dock_apps\": [\"com.example.gamma\"]}",
                "com.example.alpha", "com.example.beta", "com.example.gamma");
        // The dock changed since the order was saved: favourites first, then by label.
        assertEquals(List.of("Gamma", "Alpha", "Beta"), tiles(a));
        assertEquals(1, a.adapter.docked);
    }

    @Test
    public void enterOpensTheTileAndHomeRefocusesTheFirstTile() throws Exception {
        MainActivity a = start("{\"cinematic_home\": true}", "com.example.alpha", "com.example.beta");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_ENTER);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), launch.getComponent());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // The app covers the home screen; HOME brings it back with focus on the first tile.
        home.pause().stop();
        home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        home.restart().resume();
        idle();
        assertEquals(0, a.focusedTilePosition());
        // Once running, HOME again scrolls back and refocuses the first tile.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Here newIntent arrives while the activity is resumed, the path taken when HOME is
        // pressed on the home screen itself.
        home.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        idle();
        assertEquals(0, a.focusedTilePosition());
        // The hero tells when the app was last opened.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Beta", a.heroName.getText().toString());
        assertTrue(a.heroMeta.getText().toString(), a.heroMeta.getText().toString().startsWith("Last opened"));
    }

    @Test
    public void dpadMovesFocusGlassHeroAndTintAndBackGoesToTheFirstTile() throws Exception {
        MainActivity a = start("{\"ambient_glow\": true, \"animations\": false}",
                "com.example.alpha", "com.example.beta", "com.example.gamma");
        assertEquals("Alpha", a.heroName.getText().toString());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, a.focusedTilePosition());
        View card = a.getCurrentFocus();
        android.graphics.Rect at = new android.graphics.Rect(0, 0, card.getWidth(), card.getHeight());
        a.root.offsetDescendantRectToMyCoords(card, at);
        // The glass sits centred on the focused tile, the hero names it, the backdrop takes its tone.
        assertEquals(at.exactCenterX(), a.glass.getTranslationX() + a.glass.getLayoutParams().width / 2f, 1f);
        assertEquals(1f, a.glass.getAlpha(), 0f);
        assertEquals("Gamma", a.heroName.getText().toString());
        // The backdrop colour must equal the adapter's ambient colour for position 2, the focused
        // tile.
        assertEquals(a.adapter.ambientColorAt(2), a.ambientColor);
        // Up leaves the grid for the header; Back returns to the first tile.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(a.getCurrentFocus() instanceof TextView);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, a.focusedTilePosition());
        assertEquals("Alpha", a.heroName.getText().toString());
    }

    @Test
    public void installsRemovalsAndTimeChangesReachTheScreen() throws Exception {
        hour(9);
        MainActivity a = start(null, "com.example.alpha");
        FakeApps.install(app, "com.example.beta");
        // Installing alone is not enough; the ADDED broadcast is what makes the activity reload
        // its tiles.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
        idle();
        assertEquals(List.of("Alpha", "Beta"), tiles(a));
        ComponentName alpha = new ComponentName("com.example.alpha", "com.example.alpha.Main");
        // The intent filter, activity and package are all removed so the package manager no longer
        // lists alpha before the REMOVED broadcast is sent.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(alpha);
        shadowOf(app.getPackageManager()).removeActivity(alpha);
        shadowOf(app.getPackageManager()).removePackage("com.example.alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
        idle();
        assertEquals(List.of("Beta"), tiles(a));

        hour(14);
        // hour(14) alone changes nothing on screen until this broadcast carries the new zone.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", TimeZone.getDefault().getID()));
        idle();
        assertEquals("Good afternoon", a.greeting.getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.clock)).getText().toString().startsWith("2:"));
        // Without a broadcast the minute tick catches up, every minute.
        hour(19);
        // 61 seconds passes at least one whole minute boundary wherever the tick is aligned; the
        // next 60 seconds shows the tick repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Good evening", a.greeting.getText().toString());
        hour(23);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Good night", a.greeting.getText().toString());
    }

    @Test
    public void topBarAppsAndRemoteAppKeysOpenWhatTheyName() throws Exception {
        // An app_keys entry maps a key code to a package, so key 1001 launches gamma.
        MainActivity a = start("{\"top_bar_apps\": [\"com.example.beta\"], \"app_keys\": [\"1001: com.example.gamma\"]}",
                "com.example.alpha", "com.example.beta", "com.example.gamma");
        // A top-bar app leaves the grid for its button in the header.
        assertEquals(List.of("Alpha", "Gamma"), tiles(a));
        // Beta has its button in the header and, as the tile list above shows, no longer appears
        // among the tiles.
        assertEquals(1, a.topAppButtons.size());
        assertEquals("Beta", a.topAppButtons.get(0).getContentDescription().toString());
        a.topAppButtons.get(0).performClick();
        assertEquals("com.example.beta", started().getPackageName());
        press(1001);
        assertEquals("com.example.gamma", started().getPackageName());
        // No intent is left in the queue, so the click and the key each started exactly one
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
