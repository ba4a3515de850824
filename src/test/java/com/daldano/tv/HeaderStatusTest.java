/*
 * Robolectric tests of the home screen header: the Wi-Fi and VPN pills, the CPU stats overlay, the
 * race calendar panel and the festival decorations. Each test writes a config JSON through
 * ModuleCardsTest.config and then starts MainActivity with start. start destroys any earlier
 * activity, focuses the window and runs 500 ms of main-looper time. Network changes come from the
 * shadow ConnectivityManager and its callbacks. Time-bound panels are built from offsets of
 * Instant.now or LocalDate.now, so they do not depend on the date of the run.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Header status and decorations (issue 7): Wi-Fi and VPN pills, stats, race panel, festival. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HeaderStatusTest {
    private Application app;
    /**
     * Kept between starts so start can pause, stop and destroy the previous activity before
     * building the next one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private MainActivity start(String config) throws Exception {
        // The config is written before the activity is built, so its creation already reads the
        // new values.
        ModuleCardsTest.config(app, config);
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        settle(500);
        return controller.get();
    }

    private static void settle(long millis) {
        // Moves the paused main looper's clock ahead by millis, running every posted task that
        // comes due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each call takes the next started intent off the queue, so every assertion consumes exactly
     * one launch.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wifiPillFollowsTheNetworkAndOpensWifiSettings() throws Exception {
        MainActivity a = start("{}");
        // Robolectric starts with an active network, so the pill first reads "Connected".
        assertEquals("Connected", a.btnWifi.getText().toString());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network wifi = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Every registered callback is told the network is lost, and the active info is cleared
        // first, so the pill recomputes to offline.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(wifi);
        settle(100);
        assertEquals("Not connected", a.btnWifi.getText().toString());
        assertEquals(a.getColorStateList(R.color.pill_icon_offline), a.btnWifi.getCompoundDrawableTintList());

        // A click and a long click must both open Wi-Fi settings, each checked through its own
        // started intent.
        a.btnWifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        a.btnWifi.performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    }

    @Test
    public void vpnPillShowsTheVpnAndOpensTheConfiguredApp() throws Exception {
        FakeApps.install(app, "com.example.vpn");
        MainActivity a = start("{\"vpn_pill\": true, \"vpn_app\": \"com.example.vpn\"}");
        assertEquals(View.VISIBLE, a.btnVpn.getVisibility());
        assertFalse(a.btnVpn.isActivated());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A network whose capabilities carry the VPN transport is added and reported through the
        // activity's own vpnCallback, which lights the pill.
        Network vpn = ShadowNetwork.newInstance(77);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(null, 17, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        a.vpnCallback.onAvailable(vpn);
        settle(100);
        assertTrue("lit while a VPN is up", a.btnVpn.isActivated());

        a.btnVpn.performClick();
        assertEquals("com.example.vpn", started().getComponent().getPackageName());
        // With the VPN pill shown, the Wi-Fi pill keeps to Wi-Fi settings.
        a.btnWifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        // Without vpn_app, the pill opens the app library; if the library is also turned off, the
        // system VPN settings open instead.
        a = start("{\"vpn_pill\": true}");
        a.btnVpn.performClick();
        assertTrue("no VPN app: the library opens", a.appLibrary != null);
        a = start("{\"vpn_pill\": true, \"app_library\": false}");
        a.btnVpn.performClick();
        assertEquals(Settings.ACTION_VPN_SETTINGS, started().getAction());
    }

    @Test
    public void statsOverlayShowsACpuFigureThatIsSampledAgain() throws Exception {
        MainActivity a = start("{\"show_stats\": true}");
        assertEquals(View.VISIBLE, a.stats.getVisibility());
        // The sampler runs on its own thread: the first sample has no earlier reading to compare.
        Thread.sleep(200);
        settle(10);
        assertEquals("CPU --", a.stats.getText().toString().split("   ")[0]);
        // Two more rounds each let a new sample be taken and posted back. The text must then start
        // with a CPU percentage and contain a figure that StatsText.MEASUREMENT matches.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(200);
            settle(1000);
            Thread.sleep(200);
            settle(10);
            String text = a.stats.getText().toString();
            assertTrue(text, text.matches("CPU \\d+%.*"));
            assertTrue(StatsText.MEASUREMENT.matcher(text).find());
        }
    }

    @Test
    public void racePanelShowsTheWeekendWithTheSessionAnHourAwayAsNext() throws Exception {
        // Truncating to whole seconds keeps every start written in ISO-8601 form without a
        // fraction.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Round 9 comes first but is 20 days away, so round 8 is chosen. Its sessions are listed
        // out of time order.
        String calendar = "{\"race_calendar\": ["
                + "{\"round\": 9, \"name\": \"Far Grand Prix\", \"sessions\": [{\"name\": \"race\", \"start\": \"" + now.plus(Duration.ofDays(20)) + "\"}]},"
                + "{\"round\": 8, \"name\": \"Italian Grand Prix\", \"place\": \"Monza\", \"sessions\": ["
                + "{\"name\": \"race\", \"start\": \"" + now.plus(Duration.ofDays(1)) + "\"},"
                + "{\"name\": \"fp1\", \"start\": \"" + now.minus(Duration.ofHours(5)) + "\"},"
                + "{\"name\": \"fp2\", \"start\": \"" + now.minus(Duration.ofMinutes(30)) + "\"},"
                + "{\"name\": \"qualifying\", \"start\": \"" + now.plus(Duration.ofHours(1)) + "\"}]}]}";
        MainActivity a = start(calendar);
        assertEquals(View.VISIBLE, a.racePanel.getVisibility());
        assertEquals("Round 8 · Monza", a.raceKicker.getText().toString());
        assertEquals("Italian Grand Prix", a.raceHeadline.getText().toString());
        // Sessions come out sorted by start. Practice 1, 5 h ago, is done; Practice 2, 30 min ago,
        // is live; Qualifying, in 1 h, is next; the race, a day away, is not marked next.
        String[] lines = a.raceSessions.getText().toString().split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Practice 1") && lines[0].endsWith("Done"));
        assertTrue(lines[1], lines[1].startsWith("Practice 2") && lines[1].endsWith("Live"));
        assertTrue(lines[2], lines[2].startsWith("Qualifying") && lines[2].endsWith("Next"));
        assertTrue(lines[3], lines[3].startsWith("Race") && !lines[3].endsWith("Next"));

        // A lone race 13 hours away falls outside the 12-hour window, so the panel stays hidden.
        a = start("{\"race_calendar\": [{\"round\": 1, \"sessions\": [{\"name\": \"race\", \"start\": \""
                + now.plus(Duration.ofHours(13)) + "\"}]}]}");
        assertEquals("shown only from 12 hours before", View.GONE, a.racePanel.getVisibility());
    }

    @Test
    public void festivalWindowDressesTheHeader() throws Exception {
        // The once-a-day shower is tracked in this static field, so clearing it lets the petals
        // fall in this test.
        MainActivity.lastPetalShower = null;
        // Full effects, as chosen on the phone companion; a two-core machine would otherwise get reduced motion.
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "desktop-state.json").toPath(),
                "{\"revision\": 0, \"files\": {}, \"names\": {}, \"hidden\": [], \"effects\": \"full\"}".getBytes());
        ModuleCardsTest.config(app, "{\"festival\": \"Diwali\", \"festival_until\": \"" + LocalDate.now().plusDays(1) + "\"}");
        // Resumed but not yet shown: the window's first frames would run the animations through.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MainActivity a = controller.get();
        assertEquals(a.getString(R.string.festival_diwali_greeting), a.greeting.getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.btnSettings)).getCompoundDrawablesRelative()[0] instanceof BellDrawable);
        assertTrue(((TextView) a.findViewById(R.id.btnInputs)).getCompoundDrawablesRelative()[0] instanceof MarigoldDrawable);
        assertTrue(a.btnWifi.getCompoundDrawablesRelative()[0] instanceof DiyaDrawable);
        assertTrue("the diya is lit while resumed", a.diya.running);
        // After 460 ms the shower has been added as the root's last child.
        settle(460);
        assertTrue("petals fall", a.root.getChildAt(a.root.getChildCount() - 1) instanceof PetalShowerView);
        controller.visible();
        // Once visible, 2300 ms of frames let the shower run out and remove itself.
        settle(2300);
        assertFalse("and are cleared", a.root.getChildAt(a.root.getChildCount() - 1) instanceof PetalShowerView);
        controller.pause();
        // Pausing stops the diya; the resume after it must not show petals again the same day.
        assertFalse(a.diya.running);
        controller.resume();
        settle(500);
        assertFalse("once a day", a.root.getChildAt(a.root.getChildCount() - 1) instanceof PetalShowerView);

        // A festival that ended yesterday leaves the default greeting and plain header icons.
        a = start("{\"festival\": \"diwali\", \"festival_until\": \"" + LocalDate.now().minusDays(1) + "\"}");
        assertNotEquals(a.getString(R.string.festival_diwali_greeting), a.greeting.getText().toString());
        assertFalse(((TextView) a.findViewById(R.id.btnSettings)).getCompoundDrawablesRelative()[0] instanceof BellDrawable);
    }
}
