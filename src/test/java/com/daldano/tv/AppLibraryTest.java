/*
 * Robolectric tests for the app library, driven the way a TV remote would drive it: key presses,
 * focus checks and clicks on rows of its list. Each test installs 32 fake apps, which is more than
 * the 30 tiles the home grid holds, and writes a config.json to choose which entry points and
 * flags are active. Some tests open the library from a grid tile, others from the top button, the
 * VPN pill or onLibraryRequested directly. Rows are reached through row(), and leave() resets
 * Lunar's static fields so that no test sees state left by another.
 */
package com.daldano.tv;

import static com.daldano.tv.Remote.choose;
import static com.daldano.tv.Remote.idle;
import static com.daldano.tv.Remote.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app library ("More apps") with more apps installed than the home grid's 30 tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AppLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> home;

    /** 32 apps, App01 to App32; config.json as the TV's owner would write it. */
    private MainActivity home(String config) throws Exception {
        // Touch mode is turned off so that focus and D-pad keys behave as they do on a TV, where
        // nothing is touched.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Remote.watchFocus(app);
        for (int i = 1; i <= 32; i++) FakeApps.install(app, String.format(Locale.ROOT, "com.example.app%02d", i));
        // The same config text goes into both the external and the internal files directory, so it
        // is in place whichever one the app reads.
        for (File dir : new File[]{app.getExternalFilesDir(null), app.getFilesDir()}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
        }
        // setup() takes the activity through create, start and resume, and idle() then runs the
        // work those steps posted.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return home.get();
    }

    @After
    public void leave() {
        // These fields are static, so they outlive the activity; they are reset under the class
        // lock after every test.
        synchronized (Lunar.class) {
            Lunar.editing = false;
            Lunar.cached = null;
        }
    }

    private boolean onGrid(String label) {
        // Only the apps on the home grid are checked, matched by exact label; the first match
        // returns true.
        for (AppAdapter.Entry e : home.get().adapter.items) if (e.label.equals(label)) return true;
        return false;
    }

    /** Walks down the grid until the library tile takes focus, then presses OK on it. */
    private void openFromTile() {
        MainActivity a = home.get();
        // Presses DOWN at most 12 times and stops as soon as the library tile has focus; ENTER is
        // pressed either way, so if focus never arrives the test fails on its later assertions.
        for (int i = 0; i < 12 && a.getCurrentFocus().getId() != R.id.btnLibrary; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_ENTER);
    }

    private View row(int position) {
        AppLibraryDialog library = home.get().appLibrary;
        // Scrolling first makes the RecyclerView bind a holder for this position, since
        // findViewHolderForAdapterPosition returns null for one that is off screen.
        library.catalog.scrollToPosition(position);
        idle();
        return library.catalog.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void libraryOpensFromTheTileListsAllAppsAndBackReturnsToTheTile() throws Exception {
        MainActivity a = home("{\"show_library_pill\": true}");
        // The grid is capped at 30 tiles, so App31 and App32 are reachable only through the
        // library.
        assertEquals(30, a.adapter.items.size());
        openFromTile();
        assertTrue(a.appLibrary.popup.isShowing());
        assertEquals(32, a.appLibrary.catalog.getAdapter().getItemCount());
        // Position 31 is the 32nd app, App32, which is not on the grid.
        assertEquals("App32", Remote.find(row(31), "App32").getText().toString());
        press(KeyEvent.KEYCODE_BACK);
        // Closing the library also clears the activity's appLibrary field.
        assertNull(a.appLibrary);
        assertEquals(R.id.btnLibrary, a.getCurrentFocus().getId());
    }

    @Test
    public void topButtonOpensTheLibraryAndBackReturnsToIt() throws Exception {
        MainActivity a = home("{}");
        // With the top button, the grid shows no library tile of its own.
        assertEquals(30, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, a.btnLibraryTop.getVisibility());
        a.btnLibraryTop.requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(a.appLibrary.popup.isShowing());
        press(KeyEvent.KEYCODE_BACK);
        assertNull(a.appLibrary);
        assertEquals(a.btnLibraryTop, a.getCurrentFocus());
    }

    @Test
    public void anAppPastTheGridIsAddedToHomeAndStaysAfterRecreate() throws Exception {
        MainActivity a = home("{}");
        assertFalse(onGrid("App32"));
        a.onLibraryRequested();
        idle();
        // A long click opens the row's menu, and choose() picks its "Add to home" item.
        row(31).performLongClick();
        idle();
        choose("Add to home");
        assertTrue(onGrid("App32"));
        // App30 is no longer on the grid once App32 has been added.
        assertFalse(onGrid("App30"));
        // Recreating the activity shows that the addition is saved rather than held only in
        // memory.
        home.recreate();
        idle();
        assertTrue(onGrid("App32"));
    }

    @Test
    public void aRowOpensItsAppAndClosesTheLibrary() throws Exception {
        MainActivity a = home("{}");
        a.onLibraryRequested();
        idle();
        row(31).requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.app32", started.getComponent().getPackageName());
        assertNull(a.appLibrary);
    }

    @Test
    public void withoutOkOpensAClickAddsAnAppNotOnHomeAndOpensOneOnHome() throws Exception {
        // With library_ok_opens false, a click adds an app that is not yet on home and opens one
        // that already is.
        MainActivity a = home("{\"library_ok_opens\": false}");
        a.onLibraryRequested();
        idle();
        row(31).performClick();
        idle();
        assertTrue(onGrid("App32"));
        assertNull(shadowOf(app).getNextStartedActivity());
        row(0).performClick();
        idle();
        // Row 0 is App01, which is already on the grid, so this click launches it.
        assertEquals("com.example.app01", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void vpnPillWithoutAVpnAppOpensTheLibraryAndTheAppOpenedBecomesTheVpnApp() throws Exception {
        MainActivity a = home("{\"vpn_pill\": true}");
        a.btnVpn.requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(a.appLibrary.popup.isShowing());
        // Row 4 is App05; opening it from a library reached through the VPN pill makes it the VPN
        // app.
        row(4).requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("com.example.app05", a.vpnApp);
        // The launch from the first step is cleared, so the next assertion sees only what the
        // second press started.
        shadowOf(app).clearNextStartedActivities();
        a.btnVpn.requestFocus();
        press(KeyEvent.KEYCODE_ENTER);
        assertNull(a.appLibrary);
        assertEquals("com.example.app05", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
