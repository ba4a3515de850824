/*
 * Robolectric tests for the child lock, each working on the preferences returned by
 * ChildLock.state. The tests create and verify the parent PIN, save settings and pick the watched
 * apps, and let ChildWatchService count foreground time until the challenge opens. They also
 * answer the challenge right or wrong, check rests that grow with each third wrong answer, check
 * the parent override and the question preview, and run adb setup against the Adbd stub. The main
 * looper is advanced in virtual time by idle(), while the app's adb threads run in real time and
 * are polled by waitFor(). The helpers act on the dialog in front: pin() types into it, answer()
 * reads the question_snapshot JSON to find the option to press, and find() locates a view by its
 * exact text.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Adbd;

/** Child lock: parent PIN, settings, watch service, challenge, rest, parent override, preview, adb setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChildLockTest {
    private static final String ALPHA = "com.example.alpha";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences state;

    @Before
    public void setUp() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // ALPHA is installed in every test so that there is at least one app to choose as a
        // player.
        state = ChildLock.state(app);
        FakeApps.install(app, ALPHA);
    }

    @After
    public void tearDown() {
        // Static state set during a test is cleared here, so the next test starts unconnected and
        // not busy.
        ChildWatchService.connected = null;
        Shamsi.busy = false;
    }

    @Test
    public void pinIsCreatedThenAskedForTheSettings() {
        ChildSettingsActivity screen = Robolectric.buildActivity(ChildSettingsActivity.class).setup().get();
        // With no PIN stored the dialog opens in create mode, which needs the PIN typed a second
        // time as a confirmation.
        assertTrue(pinDialog().create);
        pin("2468", "2468");
        assertTrue(screen.authorized);
        // Only a hash and a salt are saved, never the PIN itself.
        assertTrue(state.contains("pin_hash") && state.contains("pin_salt"));
        assertNotNull(find(screen.getWindow().getDecorView(), "Turn on child lock"));
        ChildSettingsActivity again = Robolectric.buildActivity(ChildSettingsActivity.class).setup().get();
        // A PIN is now stored, so a second screen asks for it once, to verify; pin() is passed
        // null and leaves the confirmation empty.
        assertFalse(pinDialog().create);
        pin("2468", null);
        assertTrue(again.authorized);
    }

    @Test
    public void pinRules() {
        ChildSettingsActivity screen = Robolectric.buildActivity(ChildSettingsActivity.class).setup().get();
        ChildPinDialog dialog = pinDialog();
        // Here 3 and 9 digits fail the length rule, while 4 (2468) and 8 (12345678) pass it
        // elsewhere in these tests.
        pin("123", "123");
        assertEquals(app.getString(R.string.child_lock_pin_length), String.valueOf(dialog.input.getError()));
        pin("123456789", "123456789");
        assertEquals(app.getString(R.string.child_lock_pin_length), String.valueOf(dialog.input.getError()));
        pin("12345678", "12345670");
        assertEquals(app.getString(R.string.child_lock_pin_mismatch), String.valueOf(dialog.confirmation.getError()));
        // No failed attempt authorizes the screen or stores anything.
        assertFalse(screen.authorized || state.contains("pin_hash"));
        pin("12345678", "12345678");
        ChildSettingsActivity asked = Robolectric.buildActivity(ChildSettingsActivity.class).setup().get();
        ChildPinDialog verify = pinDialog();
        pin("1234", null);
        assertEquals(app.getString(R.string.child_lock_pin_incorrect), String.valueOf(verify.input.getError()));
        assertFalse(asked.authorized);
        // Cancelling the verify dialog finishes the settings screen, so it cannot be used without
        // the PIN.
        verify.cancel();
        idle(0);
        assertTrue(asked.isFinishing());
    }

    @Test
    public void settingsAreSavedAndTurningOnWithoutAppOpensThePicker() {
        ChildSettingsActivity screen = settings();
        View root = screen.getWindow().getDecorView();
        // Each click saves at once; the getInt defaults differ from the expected values, so a key
        // that is missing makes the assertion fail.
        for (String choice : new String[] {"Words", "Grade 1", "5 min"}) find(root, choice).performClick();
        assertEquals(1, state.getInt("mode", 2));
        assertEquals(1, state.getInt("grade", 0));
        assertEquals(5, state.getInt("minutes", 0));
        assertEquals("Words questions, grade 1, every 5 min", screen.summary.getText().toString());
        // With no player app chosen, turning the lock on opens the picker instead of enabling it.
        find(root, "Turn on child lock").performClick();
        idle(0);
        assertFalse(state.getBoolean("enabled", false));
        AlertDialog picker = screen.playerDialog;
        shadowOf(picker.getListView()).performItemClick(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Set.of(ALPHA), state.getStringSet("players", null));
        // A player is now chosen, so the lock turns on; the toast asks for the watch service
        // because none is connected in this test.
        find(root, "Turn on child lock").performClick();
        assertTrue(state.getBoolean("enabled", false));
        assertEquals(app.getString(R.string.child_lock_service_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchedTimeLocksAndOpensTheChallenge() {
        FakeApps.install(app, "com.example.beta");
        // The players are saved as beta before the service connects and are changed to ALPHA
        // after, to show the service reads the current set.
        state.edit().putBoolean("enabled", true).putInt("minutes", 5).putInt("mode", 1).putInt("grade", 1)
                .putStringSet("players", Set.of("com.example.beta")).commit();
        ChildWatchService service = connect();
        // A new choice applies without reconnecting.
        state.edit().putStringSet("players", Set.of(ALPHA)).commit();
        front(service, ALPHA);
        // The limit is 5 minutes, or 300,000 ms: at 298 s nothing has started, and after 301 s the
        // challenge has.
        idle(298_000);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(3_000);
        Intent challenge = shadowOf(app).getNextStartedActivity();
        assertEquals(ChildChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(1, state.getInt("stage", 0));
        assertTrue(state.getBoolean("question_words", false));
        assertEquals(1, state.getInt("question_level", 0));
        assertEquals(ALPHA, state.getString("resume_player", ""));
        // While locked, a launch link goes home instead.
        Robolectric.buildActivity(AppLaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("daldano://launch?id=" + ALPHA))).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The challenge is built from the intent the service started, as the system would build
        // it.
        Robolectric.buildActivity(ChildChallengeActivity.class, challenge).setup();
        assertNotNull(find(top(), app.getString(R.string.child_lock_picture)));
        assertNotNull(find(top(), "Words · Grade 1"));
    }

    @Test
    public void clearedTimeIsNotWrittenBack() {
        state.edit().putBoolean("enabled", true).putInt("minutes", 5).putStringSet("players", Set.of(ALPHA)).commit();
        ChildWatchService service = connect();
        front(service, ALPHA);
        idle(200_000);
        // watched_ms is removed while the lock is off, then the lock is turned back on.
        state.edit().putBoolean("enabled", false).remove("watched_ms").commit();
        state.edit().putBoolean("enabled", true).commit();
        idle(200_000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the second 200 s is counted after the reset, which stays under the 5 minute limit;
        // a value below 201,000 shows the service did not write its earlier count back.
        assertTrue(state.getLong("watched_ms", 0) < 201_000);
    }

    @Test
    public void wrongAnswerSaysSoRightOneResumesTheApp() throws Exception {
        // The test starts already locked at stage 1, with ALPHA to resume after the challenge.
        state.edit().putBoolean("enabled", true).putStringSet("players", Set.of(ALPHA)).putInt("stage", 1)
                .putInt("question_level", 2).putString("resume_player", ALPHA).commit();
        ChildWatchService service = connect();
        ActivityController<ChildChallengeActivity> challenge = Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        answer(false);
        assertNotNull(find(top(), app.getString(R.string.child_lock_retry_line)));
        assertEquals(1, state.getInt("wrong", 0));
        answer(true);
        assertFalse(ChildLock.locked(app));
        assertTrue(challenge.get().isFinishing());
        challenge.pause().stop().destroy();
        idle(0);
        assertEquals(ALPHA, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(ALPHA, service.foreground);
        // A right answer brings back the app in resume_player and resets the service's clock
        // remainder to 0.
        assertEquals(0, service.clock.remainder);
    }

    @Test
    public void thirdWrongAnswerRestsFiveMinutesMoreEachTimeUpToTwenty() throws Exception {
        // The boot count is set here because the saved rest is checked against it, and the test
        // later changes it to imitate a reboot.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        state.edit().putInt("stage", 1).putInt("wrong", 1).commit();
        ActivityController<ChildChallengeActivity> challenge = Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        answer(false);
        assertEquals(1, state.getInt("stage", 0));
        // With wrong starting at 1, the first wrong answer keeps stage 1 and the second makes the
        // third, which starts a 300 s rest at stage 2.
        answer(false);
        assertEquals(2, state.getInt("stage", 0));
        assertNotNull(find(top(), "300 seconds left"));
        // Once the 300 s have passed the stage returns to 1, and the next third wrong answer gives
        // 600 s, five minutes more.
        idle(300_000);
        assertEquals(1, state.getInt("stage", 0));
        answer(false);
        assertNotNull(find(top(), "600 seconds left"));
        // A restart keeps the deadline; after a reboot the saved remainder is used.
        idle(100_000);
        challenge.pause().stop().destroy();
        // After 100 s a restarted challenge shows 500 s left, and it still does after the boot
        // count changes.
        challenge = Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        assertNotNull(find(top(), "500 seconds left"));
        challenge.pause().stop().destroy();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        challenge = Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        assertNotNull(find(top(), "500 seconds left"));
        challenge.pause().stop().destroy();
        // With wrong already at 6, one more wrong answer gives a rest of 1,200,000 ms, which is
        // twenty minutes.
        state.edit().putInt("stage", 1).putInt("wrong", 6).commit();
        Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        answer(false);
        assertEquals(1_200_000, state.getLong("rest_remaining", 0));
    }

    @Test
    public void parentPinUnlocksAndGoesHome() throws Exception {
        byte[] salt = new byte[16];
        // Writes a PIN record directly, hashed with Shamsi.hash and the given salt and in the
        // Base64 form the app reads.
        state.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pin_hash", Base64.encodeToString(Shamsi.hash("2468", salt), Base64.NO_WRAP))
                .putInt("stage", 1).putInt("wrong", 2).putString("resume_player", ALPHA).commit();
        ActivityController<ChildChallengeActivity> challenge = Robolectric.buildActivity(ChildChallengeActivity.class).setup();
        // One wrong answer on top of the two saved earlier, then the parent button opens the PIN
        // dialog.
        answer(false);
        find(top(), app.getString(R.string.child_lock_parent)).performClick();
        idle(0);
        pin("2468", null);
        assertFalse(ChildLock.locked(app));
        assertTrue(challenge.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        challenge.pause().stop().destroy();
        idle(0);
        // The parent unlock goes home, and destroying the challenge afterwards starts nothing, so
        // resume_player is not opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void previewAsksQuestionsOfTheChosenModeAndGrade() {
        // Mode 0 shows as "Math" in the challenge title.
        state.edit().putInt("mode", 0).putInt("grade", 5).commit();
        ChildSettingsActivity screen = settings();
        find(screen.getWindow().getDecorView(), "Preview").performClick();
        idle(0);
        assertNotNull(find(top(), "Math · Grade 5"));
        // Presses the first Button found in the question dialog as an answer; the feedback
        // dialog's title begins "Answer: ".
        first(top(), android.widget.Button.class).performClick();
        idle(0);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(feedback).getTitle().toString().startsWith("Answer: "));
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK, another question of the same mode and grade is in front.
        idle(0);
        assertNotNull(find(top(), "Math · Grade 5"));
    }

    @Test
    public void adbSetupEnablesTheService() throws Exception {
        try (Adbd adbd = new Adbd(0)) {
            // system plays the system's part: once the stub's setting lists the service and it is
            // not yet connected, it connects it.
            ChildSettingsActivity screen = adbSetup(adbd.port(), () -> {
                if (adbd.setting("enabled_accessibility_services").endsWith("/com.daldano.tv.ChildWatchService")
                        && !ChildWatchService.isConnected()) connect();
            });
            assertEquals(app.getString(R.string.child_adb_success), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getPackageName() + "/com.daldano.tv.ChildWatchService", adbd.setting("enabled_accessibility_services"));
            assertEquals("1", adbd.setting("accessibility_enabled"));
            assertEquals(app.getString(R.string.child_adb_button_enabled), screen.permissionButton.getText().toString());
            // A second connection signs with the key that was allowed.
            LocalAdbConnection again = new LocalAdbConnection();
            // Shamsi.key(app) is the key the first setup made the stub allow, so this second
            // connection succeeds without another setup.
            again.connect(adbd.port(), Shamsi.key(app));
            assertEquals("1", again.shell("settings get secure accessibility_enabled"));
            again.close();
        }
    }

    @Test
    public void adbSetupRollsBackWhenTheServiceNeverConnectsAndReportsNoDaemon() throws Exception {
        try (Adbd adbd = new Adbd(0)) {
            // The service never connects, so setup restores both settings and reports that with
            // the child_adb_restored toast.
            ChildSettingsActivity screen = adbSetup(adbd.port(), () -> { });
            assertEquals(app.getString(R.string.child_adb_restored), ShadowToast.getTextOfLatestToast());
            assertEquals("null", adbd.setting("enabled_accessibility_services"));
            assertEquals("0", adbd.setting("accessibility_enabled"));
            screen.serviceDialog.dismiss();
        }
        int closed;
        // Opening and closing a ServerSocket gives a port that nothing listens on, so setup fails
        // with no daemon.
        try (java.net.ServerSocket unused = new java.net.ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        adbSetup(closed, () -> { });
        assertEquals(app.getString(R.string.child_adb_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Enable timer, the typed port, Connect; system() plays the system while the setup runs. */
    private ChildSettingsActivity adbSetup(int port, Runnable system) throws Exception {
        ChildSettingsActivity screen = settings();
        // The first wait lets the port lookup thread finish before the port is typed into the
        // dialog.
        find(screen.getWindow().getDecorView(), app.getString(R.string.child_adb_button_enable)).performClick();
        waitFor(() -> !adbWork(), () -> { });
        EditText field = (EditText) first(screen.serviceDialog.getWindow().getDecorView(), EditText.class);
        field.setText(String.valueOf(port));
        screen.serviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !adbWork(), system);
        return screen;
    }

    /** The app's adb threads (port lookup, setup) work in real time. */
    private static boolean adbWork() {
        // The app's adb work is recognized by thread name: a live thread whose name starts with
        // "DaldaNo" and contains "Adb".
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && thread.getName().startsWith("DaldaNo") && thread.getName().contains("Adb")) return true;
        return false;
    }

    private static void waitFor(BooleanSupplier done, Runnable meanwhile) throws InterruptedException {
        // Polls every 50 ms for up to 30 s of wall time, running meanwhile and draining the main
        // looper on each pass so that results the threads post are handled.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            meanwhile.run();
            idle(0);
        }
        // Asserting again here makes a timeout fail the test instead of letting it carry on.
        assertTrue(done.getAsBoolean());
        idle(0);
    }

    /** Connected as the system binds an enabled accessibility service. */
    private static ChildWatchService connect() {
        // create() and then onServiceConnected(), in the order the system uses when it binds an
        // enabled accessibility service.
        ChildWatchService service = Robolectric.buildService(ChildWatchService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    private static void front(ChildWatchService service, String pkg) {
        // A window state change naming pkg tells the service that this app is now in front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(event);
    }

    private ChildSettingsActivity settings() {
        ChildSettingsActivity screen = Robolectric.buildActivity(ChildSettingsActivity.class).setup().get();
        pin("2468", "2468");
        return screen;
    }

    private static ChildPinDialog pinDialog() {
        idle(0);
        return (ChildPinDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the PIN dialog in front and presses its button. */
    private static void pin(String first, String second) {
        ChildPinDialog dialog = pinDialog();
        dialog.input.setText(first);
        if (second != null) dialog.confirmation.setText(second);
        dialog.positive.performClick();
        idle(0);
    }

    /** Presses the right or a wrong option of the question in front. */
    private void answer(boolean right) throws Exception {
        // The snapshot holds the index of the correct option at position 1 and four options from
        // position 2; a wrong answer picks the next option, wrapping with % 4.
        JSONArray question = new JSONArray(state.getString("question_snapshot", "[]"));
        int correct = question.getInt(1);
        find(top(), question.getString(2 + (right ? correct : (correct + 1) % 4))).performClick();
        idle(0);
    }

    private static View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view showing text, a clickable one first. */
    private static View find(View view, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches substrings and ignores case, so only exact matches are
        // kept.
        found.removeIf(match -> !text.contentEquals(((TextView) match).getText()));
        // Sorting on !isClickable() puts clickable views first, because false sorts before true.
        found.sort(java.util.Comparator.comparing(match -> !match.isClickable()));
        return found.isEmpty() ? null : found.get(0);
    }

    private static View first(View view, Class<?> type) {
        // A depth-first search that returns the view itself or the first matching descendant, or
        // null if there is none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
