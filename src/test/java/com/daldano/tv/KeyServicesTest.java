/*
 * Robolectric tests for the two accessibility key services and the app-launch link, driving
 * `HomeKeyService` and `InputKeyService` through their own `onKeyEvent` and
 * `onAccessibilityEvent`. Each test first writes config.json, then enables a service through
 * `ServiceHost`, then replays key events while advancing the main looper's clock so that hold
 * timings and delayed launches run. Results are read back from the queue of started activities,
 * from performed global actions, from the stream volume, from the service's key-filter flag and
 * from the host's bind and unbind reports. `RemoteKeys` parsing and launching are also tested
 * directly, with no service bound.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** The key services, bound as the system binds accessibility services, and the app-launch link. */
@RunWith(RobolectricTestRunner.class)
public class KeyServicesTest {
    /**
     * The Robolectric application; shared preferences, settings and the started-activity queue
     * checked by the tests all live on it.
     */
    private Application app;
    /**
     * Enables services and reports bindings: `enable` returns the running instance, `sync` returns
     * the "bound …"/"unbound …" changes, and `enabled` lists the secure-settings entries.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Static state of the service process, which starts fresh on a device.
        RemoteKeys.presses = null;
        Shamsi.handler = null;
        Shamsi.step = null;
        Sky.screenOn = null;
        HomeKeyService.running = null;
        // Alpha and beta are the launch targets that the bindings in the later tests point at.
        FakeApps.install(app, "com.example.alpha");
        FakeApps.install(app, "com.example.beta");
    }

    /** Puts config.json on the TV's mounted shared storage. */
    static void config(Application app, String json) throws Exception {
        // The mounted state is set on every call, so the state and the file are in place together
        // whichever test writes the config.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // try-with-resources closes the stream before returning, so the whole JSON is on disk
        // before the service is enabled.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "config.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Down, held for the given time on the main clock, then up; returns whether the down was consumed. */
    static boolean press(AccessibilityService service, int code, int scancode, long holdMs) {
        // A 50 ms gap before each down separates this press from the previous one's release on the
        // main clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // One `t` serves as the down time of both events, so the up belongs to the same press.
        long t = SystemClock.uptimeMillis();
        // Arguments are repeat 0, meta state 0, device 1 and the given scancode; a nonzero
        // scancode such as 402 reaches the scan bindings.
        boolean consumed = onKey(service, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 1, scancode));
        // Runnables posted by the down with delays up to `holdMs` fire while the key is held; for
        // example, a hold of 600 passes the half-second hold and a hold of 300 does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up's return value is ignored; only whether the down was consumed is reported.
        onKey(service, new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, 1, scancode));
        // Runs whatever the release posted with no delay, such as a tap launch.
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /**
     * Casts to the concrete class to reach each override; any service that is not a
     * `HomeKeyService` must be an `InputKeyService`, or the cast fails.
     */
    static boolean onKey(AccessibilityService service, KeyEvent event) {
        return service instanceof HomeKeyService ? ((HomeKeyService) service).onKeyEvent(event)
                : ((InputKeyService) service).onKeyEvent(event);
    }

    /**
     * Pops the oldest started intent, or returns null when none is left, so `assertNull(next())`
     * proves that nothing else was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsKeyOpensQuickSettingsAndHomeOpensThisHome() throws Exception {
        config(app, "{\"home_long_press_home\": true}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        assertTrue(press(service, KeyEvent.KEYCODE_SETTINGS, 0, 50));
        assertEquals(QuickSettingsActivity.class.getName(), next().getComponent().getClassName());
        // Home resolves to a home-category intent pinned to this app's own package, not to
        // whichever launcher is the default.
        assertTrue(press(service, KeyEvent.KEYCODE_HOME, 0, 50));
        Intent home = next();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(app.getPackageName(), home.getPackage());
        // All Apps opens home too; other keys pass through.
        assertTrue(press(service, KeyEvent.KEYCODE_ALL_APPS, 0, 50));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        // An unbound key is not consumed and starts nothing, so it reaches the foreground app.
        assertFalse(press(service, KeyEvent.KEYCODE_DPAD_LEFT, 0, 50));
        assertNull(next());
    }

    @Test
    public void overTheStockLauncherHomeOpensThisHomeAQuarterSecondLater() throws Exception {
        // Registering MAIN/HOME/DEFAULT makes the stock package a home candidate, and the config
        // then names it as the one to redirect.
        android.content.ComponentName stock = FakeApps.install(app, "com.example.stock");
        android.content.IntentFilter homes = new android.content.IntentFilter(Intent.ACTION_MAIN);
        homes.addCategory(Intent.CATEGORY_HOME);
        homes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(stock, homes);
        config(app, "{\"stock_home_redirect\": \"com.example.stock\"}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        long t = SystemClock.uptimeMillis();
        // Both the down and the up return false, so the system's own home handling still runs, and
        // this home follows it.
        assertFalse(service.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0)));
        assertFalse(service.onKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0)));
        // At 200 ms nothing has started and by 300 ms home has, which brackets the quarter-second
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        // The stock home coming up by other ways is replaced too.
        android.view.accessibility.AccessibilityEvent event =
                android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.stock");
        event.setClassName(stock.getClassName());
        // A window-state event naming the stock package and its activity triggers the same
        // redirect, with no key involved.
        service.onAccessibilityEvent(event);
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theConfigWaitsForTheUserUnlock() throws Exception {
        // The user is locked before enabling, so the service cannot read config yet.
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(false);
        HomeKeyService service = host.enable(HomeKeyService.class);
        // While it waits, the unlock receiver is registered and `settingsPanel` is still false.
        assertNotNull(service.unlockReceiver);
        assertFalse(service.settingsPanel);
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.unlockReceiver);
        // No config.json was written in this test, so the true value here is the default once
        // config is loaded after unlock.
        assertTrue(service.settingsPanel);
    }

    @Test
    public void withoutThePanelTheSettingsKeyOpensSystemSettings() throws Exception {
        // 183 is `KEYCODE_PROG_RED`, so red acts as the settings key; with the panel off it opens
        // the system Settings screen instead of `QuickSettingsActivity`.
        config(app, "{\"settings_key_panel\": false, \"settings_key_keycodes\": [183]}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 50);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
    }

    @Test
    public void liveTvIsReplacedByHomeAndTheProbeRunsOncePerBootAndFinishes() throws Exception {
        config(app, "{\"power_on_home\": true, \"live_tv_package\": \"com.example.beta\"}");
        // The boot count stored here is the value that "once per boot" is judged against; it stays
        // 7 for the rest of the test.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 7);
        HomeKeyService service = host.enable(HomeKeyService.class);
        // Enabling the service starts `ProbeActivity` first; its intent is kept for launching it
        // later.
        Intent probe = next();
        assertEquals(ProbeActivity.class.getName(), probe.getComponent().getClassName());
        android.view.accessibility.AccessibilityEvent event =
                android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.beta");
        event.setClassName("com.example.beta.Main");
        // A window from the configured live TV package coming to the front is answered with home.
        service.onAccessibilityEvent(event);
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
        // A second connection in the same boot starts no probe.
        host.bound.clear();
        host.sync();
        // The reconnect starts neither a probe nor home.
        assertNull(next());

        // Launches the probe from the intent the service sent.
        ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class, probe).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The probe's content is a single `SurfaceView` as its first child.
        SurfaceView surface = (SurfaceView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // A surface of 1920 by 1080, with format argument 1, is reported; the probe finishes once
        // its surface has a size.
        holder.emitSurfaceChanged(1, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void boundKeysLaunchTheirAppAndTheHoldActionAfterHalfASecond() throws Exception {
        // Red taps to alpha, red held to beta's Main activity, and scancode 402 to beta.
        config(app, "{\"app_keys\": [\"KEYCODE_PROG_RED:com.example.alpha\","
                + " \"hold:KEYCODE_PROG_RED:com.example.beta/com.example.beta.Main\", \"scan:402:com.example.beta\"]}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        // A 300 ms hold is under the hold threshold, so the tap action runs on release.
        assertTrue(press(service, KeyEvent.KEYCODE_PROG_RED, 0, 300));
        assertEquals("com.example.alpha", next().getComponent().getPackageName());
        // A 600 ms hold passes the threshold, so beta launches while the key is down.
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 600);
        assertEquals("com.example.beta", next().getComponent().getPackageName());
        // The release after a fired hold launches nothing more.
        assertNull(next());
        // A scancode binding goes before the keycode table.
        press(service, KeyEvent.KEYCODE_PROG_RED, 402, 50);
        assertEquals("com.example.beta", next().getComponent().getPackageName());
        // With the child lock on, every binding opens home instead.
        ChildLock.state(app).edit().putInt("stage", 1).commit();
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 50);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void frontBindingsApplyOnlyWhileTheBoundAppIsInFront() throws Exception {
        // The plain binding of 183 to alpha holds unless beta's front binding applies, and that
        // binding is keyed to the app in front.
        config(app, "{\"app_keys\": [\"183:com.example.alpha\", \"front:183:com.example.beta\"]}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        // No window event has arrived yet, so the plain binding fires.
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 50);
        assertEquals("com.example.alpha", next().getComponent().getPackageName());
        android.view.accessibility.AccessibilityEvent event =
                android.view.accessibility.AccessibilityEvent.obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.alpha");
        event.setClassName("com.example.alpha.Main");
        // Once alpha is reported in front, the same key follows the front binding to beta.
        service.onAccessibilityEvent(event);
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 50);
        assertEquals("com.example.beta", next().getComponent().getPackageName());
    }

    @Test
    public void inputKeysSendViewInputs() throws Exception {
        // 184 (`KEYCODE_PROG_GREEN`) is added as an inputs key, and `KEYCODE_TV` is bound to
        // "inputs".
        config(app, "{\"input_key_keycodes\": [184], \"app_keys\": [\"KEYCODE_TV:inputs\"]}");
        InputKeyService service = host.enable(InputKeyService.class);
        // `KEYCODE_TV_INPUT` is handled with no config entry and sends the TV inputs action.
        assertTrue(press(service, KeyEvent.KEYCODE_TV_INPUT, 0, 50));
        assertEquals("com.android.tv.action.VIEW_INPUTS", next().getAction());
        press(service, KeyEvent.KEYCODE_PROG_GREEN, 0, 50);
        assertEquals("com.android.tv.action.VIEW_INPUTS", next().getAction());
        // A binding goes first: "inputs" opens the home's inputs.
        press(service, KeyEvent.KEYCODE_TV, 0, 50);
        Intent inputs = next();
        // From the service, the "inputs" binding opens this app's `MainActivity`; from a plain
        // context, `RemoteKeys.launch` sends `VIEW_INPUTS` instead.
        assertEquals(MainActivity.class.getName(), inputs.getComponent().getClassName());
        // Keys not listed pass through unconsumed.
        assertFalse(press(service, KeyEvent.KEYCODE_DPAD_UP, 0, 50));
    }

    @Test
    public void onlyAHeldVolumeKeyStepsTheVolume() throws Exception {
        config(app, "{\"consume_volume_keys\": true}");
        InputKeyService service = host.enable(InputKeyService.class);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The music stream starts at 5, so each step is visible as 6 or 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The key is consumed, but a 200 ms press changes nothing.
        assertTrue(press(service, KeyEvent.KEYCODE_VOLUME_UP, 0, 200));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A 600 ms hold moves the volume exactly one step, from 5 to 6.
        press(service, KeyEvent.KEYCODE_VOLUME_UP, 0, 600);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(service, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 600);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void gamepadKeysGoStraightToTheAppWhileAGamepadIsConnected() throws Exception {
        config(app, "{\"gamepad_passthrough\": true}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        // Key filtering is on while no gamepad is known.
        assertTrue(filtering(service));
        ShadowInputManager input = shadowOf(app.getSystemService(InputManager.class));
        // Device 5 reports both the gamepad and the joystick source bits.
        input.addInputDevice(new InputDevice.Builder().setId(5).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // The device listener is called directly with the new id.
        service.gamepads.onInputDeviceAdded(5);
        // With a gamepad present the filter flag is cleared, so key events stop reaching
        // `onKeyEvent` and go to the app.
        assertFalse(filtering(service));
        input.removeInputDevice(5);
        service.gamepads.onInputDeviceRemoved(5);
        assertTrue(filtering(service));
    }

    /**
     * True when `FLAG_REQUEST_FILTER_KEY_EVENTS` is set in the service's current info.
     */
    private static boolean filtering(AccessibilityService service) {
        return (service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0;
    }

    @Test
    public void standbyTurnsTheServiceOffAndScreenOnBringsItBack() throws Exception {
        // Writing the enabled-services setting needs `WRITE_SECURE_SETTINGS`, so it is granted
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // The "guard" preferences opt this service into going off in standby.
        app.getSharedPreferences("guard", 0).edit().putBoolean("off_in_standby", true).commit();
        HomeKeyService service = host.enable(HomeKeyService.class);
        String name = service.getClass().getName();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // A non-interactive screen plus `SCREEN_OFF` makes the service remove itself; `sync`
        // reports exactly one unbind.
        assertEquals(Arrays.asList("unbound com.daldano.tv/.HomeKeyService"), host.sync());
        // The helper record is kept while the service steps out.
        assertTrue(app.getSharedPreferences("accessibility_helpers", 0).contains(name));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // `SCREEN_ON` while interactive binds it again, and `Sky.screenOn` is back to null
        // afterwards.
        assertEquals(Arrays.asList("bound com.daldano.tv/.HomeKeyService"), host.sync());
        assertNull(Sky.screenOn);
    }

    @Test
    public void homeReenablesTheKeyServicesItRecorded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Enabling records the service under its class name in the `accessibility_helpers`
        // preferences.
        host.enable(InputKeyService.class);
        Map<String, ?> helpers = app.getSharedPreferences("accessibility_helpers", 0).getAll();
        assertTrue(helpers.containsKey(InputKeyService.class.getName()));
        // The enabled list now holds only another app's service, as if the key service had been
        // turned off.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Reader");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits on wall time, up to 5000 ms in 20 ms sleeps, until two services are enabled.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && host.enabled().size() < 2; ) Thread.sleep(20);
        // The existing entry stays first and the recorded key service is appended after it.
        assertEquals(Arrays.asList("other.app/.Reader", "com.daldano.tv/.InputKeyService"), host.enabled());
    }

    @Test
    public void appLaunchLinkStartsThatAppAndFinishes() {
        ActivityController<AppLaunchActivity> link = Robolectric.buildActivity(AppLaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.alpha"))).setup();
        assertEquals("com.example.alpha", next().getComponent().getPackageName());
        assertTrue(link.get().isFinishing());
        // A link without an id launches nothing.
        Robolectric.buildActivity(AppLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details"))).setup();
        assertNull(next());
        // At child lock stage 2 the link opens `MainActivity` instead.
        ChildLock.state(app).edit().putInt("stage", 2).commit();
        Robolectric.buildActivity(AppLaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.alpha"))).setup();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void appKeysGrammar() {
        // Kept lines are 23 and `KEYCODE_PROG_RED`, with spaces trimmed; the scan and hold lines,
        // key 0, 1234567, unknown or lowercase names, an empty action, a line with no colon and
        // null are all dropped, which leaves 2 entries.
        Map<Integer, String> keys = RemoteKeys.parseAppKeys(Arrays.asList(
                "23:input:com.tv/.Hdmi1", " KEYCODE_PROG_RED : com.example.alpha ", "scan:402:sleep", "183:mute",
                "0:home", "1234567:home", "KEYCODE_NOPE:home", "KEYCODE_lower:home", "184:", "185", null,
                "hold:186:back"), new KeyLookup(0));
        assertEquals("input:com.tv/.Hdmi1", keys.get(23));
        // The later line for the same key wins.
        assertEquals("mute", keys.get(KeyEvent.KEYCODE_PROG_RED));
        assertEquals(2, keys.size());
        // Only 402 and 17 survive, 17 with its spaces trimmed; 0, x, 1234567, an empty action and
        // the non-scan line are rejected.
        Map<Integer, String> scans = RemoteKeys.parseAppScancodes(Arrays.asList(
                "scan:402:guide:com.tv", "scan: 17 :back", "scan:0:home", "scan:x:home", "scan:1234567:home",
                "scan:18:", "23:home"));
        assertEquals("guide:com.tv", scans.get(402));
        assertEquals("back", scans.get(17));
        assertEquals(2, scans.size());
        // Lines are trimmed before the prefix test and the remainder is trimmed after it, so "
        // hold: 186:back" gives "186:back" and a bare "hold:" gives ""; front lines and null are
        // left out.
        assertEquals(Arrays.asList("186:back", "scan:5:home", ""), RemoteKeys.prefixed(
                Arrays.asList(" hold: 186:back", "front:1:x", "hold:scan:5:home", "hold:", null), "hold:"));
    }

    @Test
    public void actionsOfTheBindings() {
        // A bare package launches that app; "pkg/.Class" expands the leading dot against the
        // package.
        RemoteKeys.launch(app, "com.example.alpha");
        assertEquals("com.example.alpha", next().getComponent().getPackageName());
        RemoteKeys.launch(app, "com.example.beta/.Main");
        assertEquals("com.example.beta.Main", next().getComponent().getClassName());
        // `guide:` sends the program-list type to the named package.
        RemoteKeys.launch(app, "guide:com.tv");
        Intent guide = next();
        assertEquals("com.tv", guide.getPackage());
        assertEquals("vnd.android.cursor.dir/program", guide.getType());
        // `input:` builds a URI whose first path segment is "passthrough".
        RemoteKeys.launch(app, "input:com.tv/.Hdmi1");
        assertEquals("passthrough", next().getData().getPathSegments().get(0));
        RemoteKeys.launch(app, "screensaver");
        assertEquals(ClockActivity.class.getName(), next().getComponent().getClassName());
        RemoteKeys.launch(app, "inputs");
        assertEquals("com.android.tv.action.VIEW_INPUTS", next().getAction());
        // Unknown packages and global actions from a plain context do nothing.
        RemoteKeys.launch(app, "com.example.missing");
        RemoteKeys.launch(app, "back");
        assertNull(next());
    }

    @Test
    public void globalActionsAndCanceledOrRepeatedPresses() throws Exception {
        // These bindings map red to the back global action and green to recents.
        config(app, "{\"app_keys\": [\"183:back\", \"184:recents\"]}");
        HomeKeyService service = host.enable(HomeKeyService.class);
        press(service, KeyEvent.KEYCODE_PROG_RED, 0, 50);
        press(service, KeyEvent.KEYCODE_PROG_GREEN, 0, 50);
        // The actions are performed once each, in press order.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
        long t = SystemClock.uptimeMillis();
        // A fresh down, a repeat with count 1 and a canceled up are all consumed.
        assertTrue(service.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 0)));
        assertTrue(service.onKeyEvent(new KeyEvent(t, t + 40, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED, 1)));
        assertTrue(service.onKeyEvent(KeyEvent.changeFlags(new KeyEvent(t, t + 80, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_PROG_RED, 0), KeyEvent.FLAG_CANCELED)));
        // Still 2 actions, so neither the repeat nor the canceled release performs the bound
        // action.
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
        assertNotNull(service.getServiceInfo());
    }
}
