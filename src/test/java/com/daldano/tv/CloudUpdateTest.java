/*
 * Robolectric tests drive the cloud update flow through the settings screen and the home screen,
 * against a local HTTPS server that the app reaches as its proxy. Each test builds a signed
 * release APK with release and registers it with the package manager and the server through serve.
 * It then presses the screen's centre key and reads the status text once settle has drained the
 * cloud thread and the main looper. The final test checks the Lunar.required rules on plain
 * numbers.
 */
package com.daldano.tv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Https;
import stubs.UpdateServer;

/** Cloud update: check, download and install, the daily background check and forced releases. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CloudUpdateTest {
    /**
     * Gives every built release a fresh folder of its own, removed after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Application app;
    private Https https;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Outside touch mode a view keeps key focus, so the DPAD_CENTER events sent by press reach
        // the focused button as they would on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After
    public void tearDown() {
        // https stays null in tests that never call serve, such as releasePolicyRules.
        if (https != null) https.close();
        // Clears the proxy settings so no later test keeps pointing at a server that is already
        // closed.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * The version name is derived from the code, so 35 yields "3.8.35", which the download test
     * expects.
     */
    private File release(int versionCode) throws Exception {
        return FakeUpdates.build(dir.newFolder(), app.getPackageName(), versionCode);
    }

    /**
     * release sets the installed app's signing certificate; served is the APK actually handed out.
     * FakeUpdates.install must run before the server starts so the package manager answers for the
     * downloaded files.
     */
    private void serve(File release, File served, boolean force) throws Exception {
        FakeUpdates.install(app, release, served);
        https = new Https(0).route("/tv/", new UpdateServer(release, served, force, 0)).useAsProxy();
    }

    /** Lets the cloud thread finish, then runs what it posted to the main thread, twice over. */
    private static void settle() throws Exception {
        // Two rounds are needed because work the main thread runs can queue more cloud work, whose
        // result is posted back again. Each round waits up to 30 seconds for an empty task on
        // TvCloud.IO.
        for (int i = 0; i < 2; i++) {
            TvCloud.IO.submit(() -> { }).get(30, SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The key goes down and up on the decor view, like a remote press, and the status is read only
     * after settle.
     */
    private static String press(CloudSettingsActivity screen) throws Exception {
        View window = screen.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
        return screen.status.getText().toString();
    }

    private CloudSettingsActivity screen() {
        return Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
    }

    @Test
    public void noNewerReleaseIsLatestAndAFailedCheckSaysSo() throws Exception {
        File current = release(34);
        serve(current, current, false);
        CloudSettingsActivity screen = screen();
        assertEquals(app.getString(R.string.cloud_latest), press(screen));
        assertEquals(app.getString(R.string.cloud_check_update), screen.check.getText().toString());
        // With the server closed, the second check cannot connect and must report failure instead
        // of "latest".
        https.close();
        assertEquals(app.getString(R.string.cloud_failed), press(screen));
    }

    @Test
    public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        File next = release(35);
        serve(next, next, false);
        CloudSettingsActivity screen = screen();
        // The first press checks and reports the ready version; the button then turns into
        // "upgrade now", so the second press installs.
        assertEquals(app.getString(R.string.cloud_version_ready, "3.8.35"), press(screen));
        assertEquals(app.getString(R.string.cloud_upgrade_now), screen.check.getText().toString());
        assertEquals(app.getString(R.string.cloud_install_confirm), press(screen));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a content URI under the app's own ".updates" authority plus a
        // read grant, not a file path.
        assertEquals(app.getPackageName() + ".updates", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(app.getCacheDir(), "updates/daldano.apk");
        // The saved APK must be byte for byte the served one, compared by SHA-256.
        assertEquals(UpdateServer.sha256(Files.readAllBytes(next.toPath())), UpdateServer.sha256(Files.readAllBytes(apk.toPath())));
        assertEquals(35, TvCloud.prefs(app).getLong("pendingVersion", 0));
    }

    @Test
    public void downloadWhoseChecksumDiffersIsRefused() throws Exception {
        // The two releases are built separately, so the served bytes differ from the release the
        // server describes.
        serve(release(35), release(36), false);
        CloudSettingsActivity screen = screen();
        press(screen);
        assertEquals(app.getString(R.string.cloud_failed), press(screen));
        assertNull(shadowOf(app).getNextStartedActivity());
        // After the refused download, neither the finished file nor the partial ".part" file is
        // left in the cache.
        assertFalse(new File(app.getCacheDir(), "updates/daldano.apk").exists());
        assertFalse(new File(app.getCacheDir(), "updates/daldano.apk.part").exists());
        assertEquals(app.getString(R.string.cloud_check_update), screen.check.getText().toString());
    }

    @Test
    public void installWithoutThePermissionAsksForItFirst() throws Exception {
        File next = release(35);
        serve(next, next, false);
        // This must come after serve, because FakeUpdates.install turns the permission back on.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        CloudSettingsActivity screen = screen();
        press(screen);
        assertEquals(app.getString(R.string.cloud_install_permission), press(screen));
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        // The button becomes "install", so the press after granting the permission tries again.
        assertEquals(app.getString(R.string.cloud_install), screen.check.getText().toString());
    }

    @Test
    public void homeChecksOnResumeOnceADayAndOpensTheScreenForANewerRelease() throws Exception {
        File next = release(35);
        serve(next, next, false);
        ActivityController<MainActivity> home = FakeUpdates.setUpFocused(Robolectric.buildActivity(MainActivity.class));
        // The resume during setup runs the daily check, and settle lets it answer and open the
        // screen with the "check" extra.
        settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudSettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("check", false));
        // A second resume on the same day starts nothing.
        home.pause().resume();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedReleaseReopensTheScreenOnEveryResumeAndHoldsIt() throws Exception {
        File next = release(35);
        serve(next, next, true);
        ActivityController<MainActivity> home = FakeUpdates.setUpFocused(Robolectric.buildActivity(MainActivity.class));
        settle();
        // Drops the opening from the first resume so that only the reopening is inspected.
        shadowOf(app).clearNextStartedActivities();
        // No settle follows: the reopening on resume must not wait for the cloud thread.
        home.pause().resume();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the opened intent, so the screen sees the forced release; "later" is hidden
        // and back does not finish it.
        CloudSettingsActivity screen = Robolectric.buildActivity(CloudSettingsActivity.class, opened).setup().get();
        assertEquals(View.GONE, screen.later.getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void releasePolicyRules() {
        // False with 0 and no flag; true when the second argument equals the first, or with the
        // flag for 35 but not 34. A second argument above the first throws.
        assertFalse(Lunar.required(35, 0, false));
        assertTrue(Lunar.required(35, 35, false));
        assertTrue(Lunar.required(35, 0, true));
        assertFalse(Lunar.required(34, 0, true));
        assertThrows(IllegalArgumentException.class, () -> Lunar.required(35, 36, false));
    }
}
