/*
 * Drives the pond desktop under Robolectric: before each test touch mode is off, the choreographer
 * is paused, desktop_mode is saved as pond and GL ES 2.0 is reported, then home is built and its
 * pond view, buttons, feeding, fishing, catches, settings rows and fallbacks are checked. State on
 * the GL thread is read only after gl() queues a latch onto the surface and waits for it, so all
 * events queued earlier have run. FishingSession is also driven directly, with frame steps of 0.2
 * s, to check its stage timings and bite rules without a view.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.daldano.tv.pond.FishingSession;
import com.daldano.tv.pond.PondRenderer;
import com.daldano.tv.pond.PondSurface;
import com.daldano.tv.pond.PondWorld;
import com.daldano.tv.pond.Fish;
import com.daldano.tv.pond.Ripple;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The pond desktop: the pond behind home, feeding, fishing, catches, its options and the boot warm-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PondTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file home reads its desktop mode and pond options from; tests write to
     * it before building home and read back what home saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("launcher_settings", 0);

    /** A GL driver that cannot make programs. */
    @Implements(GLES20.class)
    public static class BrokenGl {
        @Implementation
        protected static int glCreateProgram() {
            return 0;
        }
    }

    /**
     * Runs before each test, so home, built later in the test, finds pond mode and GL ES 2.0; a
     * test can call gles again before home() to report less.
     */
    @Before
    public void pondMode() {
        // Touch mode off, as on a TV, so views take focus from keys.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Vsync comes with the clock, as on a device: the pond asks for a frame on every frame.
        ShadowChoreographer.setPaused(true);
        prefs.edit().putString("desktop_mode", "pond").commit();
        // reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 is 2.0.
        gles(0x20000);
    }

    /**
     * Reports the GL ES version through the ActivityManager shadow, where the app can query it.
     */
    private void gles(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(info);
    }

    private static void idle() {
        // Advances the main looper's clock by one second, running posted work and, with the
        // choreographer paused, the frames due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MainActivity home() {
        // Builds MainActivity through create, start and resume, idles, then gives it window focus,
        // as a device would once it is shown, and idles again.
        org.robolectric.android.controller.ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        home.windowFocusChanged(true);
        idle();
        return home.get();
    }

    /** Waits until the GL thread has run what was queued before. */
    private static PondRenderer gl(PondSurface pond) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        pond.queueEvent(done::countDown);
        // Fails after ten seconds instead of hanging if the GL thread never runs the event.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Read only after the latch, so the renderer fields include everything queued before it.
        return pond.pond;
    }

    private static View button(MainActivity home, int label) {
        // Matches by label text against the string resource, so tests do not depend on the order
        // of the buttons; throws if none matches.
        for (View b : home.pondButtons)
            if (((TextView) b.findViewById(R.id.pondButtonLabel)).getText().toString().equals(home.getString(label))) return b;
        throw new AssertionError("no pond button " + home.getString(label));
    }

    @Test
    public void pondModePutsThePondBehindHomeWithItsButtons() throws Exception {
        // Ten fish and speed 125 are saved before home is built; the speed comes back as tempo
        // 1.25.
        prefs.edit().putInt("pond_count", 10).putInt("pond_speed", 125).commit();
        MainActivity home = home();
        // The pond is the root's first child, so it draws behind the rest of home, and the sky is
        // hidden.
        assertSame(home.pond, home.root.getChildAt(0));
        assertEquals(View.GONE, home.sky.getVisibility());
        assertEquals(3, home.pondButtons.size());
        for (int label : new int[] {R.string.pond_feed_short, R.string.pond_fish_short, R.string.pond_achievements})
            assertTrue(button(home, label).isShown());
        // World contents are read only once the GL thread has caught up.
        PondRenderer pond = gl(home.pond);
        assertEquals(10, pond.world.fish.size());
        assertEquals(1.25f, pond.world.tempo, 0f);
    }

    @Test
    public void feedingDropsPelletsThatTheFishEat() throws Exception {
        MainActivity home = home();
        // One click drops a handful of twelve pellets.
        button(home, R.string.pond_feed_short).performClick();
        PondWorld world = gl(home.pond).world;
        assertEquals(12, world.food.size());
        // A second handful within 0.65 s of the first is dropped.
        home.feedPond();
        assertEquals(12, gl(home.pond).world.food.size());
        // 30 × 40 = 1200 steps of 1/30 s make 40 simulated seconds, stopping early once no food is
        // left; the steps run on the test thread.
        for (int frame = 0; frame < 30 * 40 && !world.food.isEmpty(); frame++) home.pond.pond.step(1 / 30f);
        // Eaten well before pellets dissolve after 60 s.
        assertTrue(world.food.isEmpty());
    }

    @Test
    public void aBiteRecordsTheCatchAndTheAchievementsShowIt() throws Exception {
        MainActivity home = home();
        // Clicking the fish button starts a cast at stage 2; three simulated seconds of frames
        // take it to stage 4.
        button(home, R.string.pond_fish_short).performClick();
        PondRenderer pond = gl(home.pond);
        FishingSession fishing = pond.fishing;
        assertEquals(2, fishing.stage);
        for (int frame = 0; frame < 30 * 3; frame++) pond.step(1 / 30f);
        assertEquals(4, fishing.stage);
        // Koi swim in under the bobber, one a frame, until one bites.
        for (int i = 0; fishing.result == null && i < 200; i++) {
            Fish koi = pond.world.fish.get(i % pond.world.fish.size());
            koi.x = fishing.bobberX;
            // 32 units below the bobber, the same offset the direct session test uses.
            koi.y = fishing.bobberY + 32f;
            pond.step(1 / 30f);
        }
        FishingSession.Catch caught = fishing.result;
        assertNotNull(caught);
        // Idling lets the main thread handle the catch before its saved count, points and toast
        // are checked.
        idle();
        assertEquals(1, prefs.getInt("pond_catches", 0));
        // With a single catch, the saved points equal that catch's merit.
        assertEquals(caught.merit, prefs.getInt("pond_points", 0));
        assertEquals(home.getString(R.string.pond_caught), ShadowToast.getTextOfLatestToast());
        // Frames go on, but the catch is counted once.
        for (int frame = 0; frame < 30 * 4; frame++) pond.step(1 / 30f);
        idle();
        assertEquals(1, prefs.getInt("pond_catches", 0));
        assertEquals(7, fishing.stage);
        // The achievements dialog formats the catch count and point total into its message.
        button(home, R.string.pond_achievements).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.pond_achievements_summary, 1, caught.merit),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void thePondRowOfTheSettingsMenuOpensThePondMenu() throws Exception {
        MainActivity home = home();
        // Choosing Ripple from the pond menu adds a ripple; the one it made is the last in the
        // list.
        pondMenu(home, R.string.pond_ripple);
        PondWorld world = gl(home.pond).world;
        Ripple ripple = world.ripples.get(world.ripples.size() - 1);
        assertEquals(800f, ripple.x, 0f);
        assertEquals(1.5f, ripple.power, 0f);
        pondMenu(home, R.string.pond_fish);
        // Fish from the menu starts a cast at stage 2, as the button does.
        assertEquals(2, gl(home.pond).fishing.stage);
        // A second time calls the cast off.
        pondMenu(home, R.string.pond_fish);
        assertEquals(1, gl(home.pond).fishing.stage);
    }

    /**
     * Long-pressing the settings button opens the popup, its pond row opens the pond menu in
     * openPopup, and the row titled row is clicked there; idling after each step lets the popup
     * update before its content is read again.
     */
    private static void pondMenu(MainActivity home, int row) {
        home.findViewById(R.id.btnSettings).performLongClick();
        idle();
        click(home.openPopup.getContentView(), home.getString(R.string.desktop_mode_pond));
        idle();
        click(home.openPopup.getContentView(), home.getString(row));
        idle();
    }

    private static void click(View menu, String title) {
        // Rows without a title view are skipped, titles must match exactly, and the test fails if
        // no row matches.
        android.view.ViewGroup rows = menu.findViewById(R.id.rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    @Test
    public void fishingStagesRunOnTimeAndOnlyANewcomerBites() {
        PondWorld world = new PondWorld(1L);
        FishingSession fishing = new FishingSession(7L);
        new SharedTask(fishing, 10).run();
        assertEquals(2, fishing.stage);
        // The session length is drawn at the start and lies between five and fifteen minutes.
        assertTrue(fishing.sessionSeconds >= 300f && fishing.sessionSeconds < 900f);
        // One long frame moves at most 0.2 s.
        fishing.update(5f, world);
        assertEquals(2, fishing.stage);
        // The clamped 5 s frame counts 0.2 s, and five more make 1.2 s; an age of 0.1 s in stage 3
        // puts the switch at 1.1 s.
        for (int i = 0; i < 5; i++) fishing.update(.2f, world);
        assertEquals(3, fishing.stage);
        assertEquals(.1f, fishing.age, 1e-4f);
        // A koi already under the bobber when the wait starts does not bite while it stays.
        Fish koi = world.fish.get(0);
        koi.x = fishing.bobberX;
        koi.y = fishing.bobberY + 32f;
        // 1.6 s later stage 4 has begun; the 50 frames after it, 10 s, bring no catch while the
        // koi stays put.
        for (int i = 0; i < 8; i++) fishing.update(.2f, world);
        assertEquals(4, fishing.stage);
        for (int i = 0; i < 50; i++) fishing.update(.2f, world);
        assertNull(fishing.result);
        // Once it has left, coming back lets it bite (half of the time).
        for (int i = 0; i < 100 && fishing.result == null; i++) {
            // Even steps move the koi 100 units aside and odd ones bring it back, so it keeps
            // leaving and returning until it bites.
            koi.x = fishing.bobberX + (i % 2 == 0 ? 100f : 0f);
            fishing.update(.2f, world);
        }
        FishingSession.Catch caught = fishing.result;
        assertEquals(koi.skin, caught.skin);
        // Merit by skin: 3 for skin 2, 2 for skins below 2, 1 for skins above.
        assertEquals(koi.skin == 2 ? 3 : koi.skin < 2 ? 2 : 1, caught.merit);
        assertEquals(5, fishing.stage);
        // The caught koi is gone from the world, which still holds twenty fish.
        assertTrue(!world.fish.contains(koi) && world.fish.size() == 20);
        // 1.8 s and 1.3 s after the bite it holds in stage 7, even past the session's end.
        for (int i = 0; i < 16; i++) fishing.update(.2f, world);
        assertEquals(7, fishing.stage);
        // Forcing the elapsed time to the session length shows the clock does not end stage 7, and
        // the catch stays the same object.
        fishing.elapsedSeconds = fishing.sessionSeconds;
        fishing.update(.2f, world);
        assertEquals(7, fishing.stage);
        assertSame(caught, fishing.result);
    }

    @Test
    public void aCastWithoutABiteIsCalledOffWhenTimeRunsOut() {
        PondWorld world = new PondWorld(1L);
        // With no fish, nothing can bite.
        world.fish.clear();
        FishingSession fishing = new FishingSession(3L);
        new SharedTask(fishing, 10).run();
        // Runs until about one second before the session ends; it is still waiting in stage 4.
        for (float t = 0f; t < fishing.sessionSeconds - 1f; t += .2f) fishing.update(.2f, world);
        assertEquals(4, fishing.stage);
        // Two more seconds pass the end, and the session drops back to stage 1 with no result.
        for (int i = 0; i < 10; i++) fishing.update(.2f, world);
        assertEquals(1, fishing.stage);
        assertNull(fishing.result);
    }

    @Test
    public void thePondOptionsChangeTheFishCount() throws Exception {
        LauncherSettingsActivity settings = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pondSettings).getVisibility());
        settings.findViewById(R.id.pondCountChoice).performClick();
        ListView levels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third level is thirty fish; choosing it saves pond_count and raises
        // settings_revision from 0 to 1.
        shadowOf(levels).performItemClick(2);
        idle();
        assertEquals(30, prefs.getInt("pond_count", 0));
        assertEquals(1L, prefs.getLong("settings_revision", 0));
        // A home built afterwards lays out the new count.
        assertEquals(30, gl(home().pond).world.fish.size());
    }

    @Test
    public void withoutGlEs2HomeKeepsItsWallpaper() {
        // Only GL ES 1.0 is reported, so home builds no pond and no buttons and shows the
        // unavailable toast.
        gles(0x10000);
        MainActivity home = home();
        assertNull(home.pond);
        assertTrue(home.pondButtons.isEmpty());
        assertEquals(home.getString(R.string.pond_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = BrokenGl.class)
    public void aFailingSurfaceTakesThePondDown() {
        MainActivity home = home();
        PondSurface pond = home.pond;
        // The GL thread reports the surface it was given.
        pond.onSurfaceCreated(null, null);
        // BrokenGl makes program creation fail, so the surface never becomes ready.
        assertFalse(pond.ready);
        // Idling lets the failure reach the main thread, which detaches the pond, drops its
        // buttons, shows the sky with its wallpaper player and shows the toast.
        idle();
        assertNull(home.pond);
        assertEquals(-1, home.root.indexOfChild(pond));
        assertTrue(home.pondButtons.isEmpty());
        assertEquals(View.VISIBLE, home.sky.getVisibility());
        assertNotNull(home.wallpaperPlayer);
        assertEquals(home.getString(R.string.pond_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void probeActivityWarmsThePondOnItsSurfaceAndFinishes() {
        // The probe's content holds a SurfaceView as its first child, and the probe stays open
        // until that surface reports a size.
        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        idle();
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) probe.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(probe.isFinishing());
        ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1920, 1080);
        idle();
        assertTrue(probe.isFinishing());
    }
}
