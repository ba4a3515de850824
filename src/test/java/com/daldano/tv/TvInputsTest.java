/*
 * Drives the home screen (MainActivity) under Robolectric against an installed TvInputs service
 * and checks the inputs popup, switching inputs, the VIEW_INPUTS router, launching an app at boot
 * and the Inputs button. Each test first calls start, which installs the service with its inputs,
 * writes config.json and builds the activity. The test then clicks or presses keys and reads the
 * result back through rows (the popup's visible rows) or started (the next launched intent). setUp
 * resets MainActivity's static focus memory and tearDown empties the service's inputs, because
 * both survive from one test to the next.
 */
package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.TvInputs;
import stubs.VendorSources;

/** TV inputs: the inputs popup, switching input, Live TV, vendor sources, VIEW_INPUTS and autoplay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvInputsTest {
    /**
     * Used twice: to check that the router resolves this action, and to check the action on the
     * intent it forwards.
     */
    private static final String VIEW_INPUTS = "com.android.tv.action.VIEW_INPUTS";
    private Application app;
    /**
     * Kept so that tests can deliver new intents to the activity and drive its lifecycle after
     * start.
     */
    private ActivityController<MainActivity> home;
    /**
     * Set only by start; tearDown checks for null because a test might never have called start.
     */
    private TvInputs.Service tv;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Key presses must move focus the way a remote does; the focus check in the first test
        // depends on this.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Makes the package exist, so that bootOpensTheChosenAppWhenNoLiveTv can name it as the
        // app to open at start.
        FakeApps.install(app, "com.example.alpha");
        // The static focus fields survive between tests, so a focus saved by an earlier test could
        // otherwise steer the first focus here.
        MainActivity.lastFocused = 0;
        MainActivity.lastFocusedKey = null;
    }

    @After
    public void tearDown() {
        // The stand-in service outlives the test in Robolectric's registry: leave it without inputs.
        if (tv != null) tv.tv.inputs.clear();
    }

    /**
     * inputs is a comma-separated list of "name=state" pairs. config must be a JSON object
     * starting with "{": its brace is dropped and its body is appended after reduced_motion. For
     * example, {"top_menu": true} becomes {"reduced_motion": true, "top_menu": true}, and null
     * becomes {"reduced_motion": true}.
     */
    private MainActivity start(String inputs, String config) throws Exception {
        // The service is installed before the activity is built, so the activity already finds the
        // inputs while it is created.
        tv = TvInputs.Service.install(inputs);
        // Reduced motion unless the test asks for effects, whatever this machine would choose.
        Files.writeString(new File(app.getFilesDir(), "config.json").toPath(),
                "{\"reduced_motion\": true" + (config == null ? "}" : ", " + config.substring(1)));
        // setup() runs create, start and resume; idle then runs the work they posted before the
        // test looks.
        home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        HomeScreenTest.idle();
        return HomeScreenTest.followFocus(home.get());
    }

    /** The rows of the popup in front, as "title|status" with hidden rows left out. */
    private static List<String> rows(MainActivity a) {
        assertNotNull("a popup is open", a.openPopup);
        assertTrue(a.openPopup.isShowing());
        LinearLayout rows = a.openPopup.getContentView().findViewById(R.id.rows);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Hidden rows are skipped, and so are children that are not ViewGroups, since they
            // have no title or status views.
            if (row.getVisibility() != View.VISIBLE || !(row instanceof ViewGroup)) continue;
            TextView status = row.findViewById(R.id.status);
            // A status is appended only when it is visible. So a listed AV input yields "AV", and
            // an HDMI input with a known state yields "HDMI 1|Connected".
            texts.add(((TextView) row.findViewById(R.id.title)).getText()
                    + (status.getVisibility() == View.VISIBLE ? "|" + status.getText() : ""));
        }
        return texts;
    }

    /** Presses keys in the popup in front. */
    private static void inPopup(MainActivity a, int... codes) {
        // Keys go to the popup's own root view, because the popup sits in a separate window from
        // the activity's decor view.
        for (int code : codes) HomeScreenTest.press(a.openPopup.getContentView().getRootView(), code);
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns. Each call therefore takes the next
        // launch, and a later assertNull shows that nothing else was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    @Test
    public void inputsButtonListsHdmiFirstWithStatesAndNoInputsSaysSo() throws Exception {
        MainActivity a = start("AV=connected,HDMI 2=disconnected,HDMI 1=connected,TV=connected", null);
        assertEquals(View.VISIBLE, a.btnInputs.getVisibility());
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        assertEquals(List.of("HDMI 1|Connected", "HDMI 2|Not connected", "AV"), rows(a));
        assertEquals("HDMI 1", ((TextView) a.openPopup.getContentView().findFocus().findViewById(R.id.title)).getText());
        inPopup(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.openPopup != null && a.openPopup.isShowing());

        // With the running activity's inputs now empty, a click opens no popup and shows the
        // no_inputs toast instead.
        tv.tv.inputs.clear();
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        assertNull(a.openPopup);
        assertEquals(a.getString(R.string.no_inputs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAnInputSwitchesToItThroughItsSourceOrPassthroughChannel() throws Exception {
        FakeApps.install(app, "com.example.livetv");
        MainActivity a = start("HDMI 1=connected,HDMI 2=disconnected,AV=connected", "{\"input_sources\": "
                + "[\"HW2 = 7\", \"HW3 = -\"], \"input_action\": \"com.example.tv.SOURCE\", "
                + "\"live_tv_package\": \"com.example.livetv\"}");
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        // An input mapped to "-" is left out; Live TV opens the configured TV app.
        assertEquals(List.of("HDMI 1|Connected", "HDMI 2|Not connected", "Live TV"), rows(a));
        // Enter on the focused first row (HDMI 1) launches ACTION_VIEW for HDMI 1's passthrough
        // channel URI, addressed to the Live TV package.
        inPopup(a, KeyEvent.KEYCODE_ENTER);
        Intent passthrough = started();
        assertEquals(Intent.ACTION_VIEW, passthrough.getAction());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(tv.tv.id("HDMI 1")), passthrough.getData());
        assertEquals("vnd.android.cursor.item/channel", passthrough.getType());
        assertEquals("com.example.livetv", passthrough.getPackage());

        a.btnInputs.performClick();
        HomeScreenTest.idle();
        // One step down reaches HDMI 2, which is switched through its mapped source number rather
        // than through a channel URI.
        inPopup(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        Intent source = started();
        assertEquals("com.example.tv.SOURCE", source.getAction());
        assertEquals(7, source.getIntExtra("input", -1));

        a.btnInputs.performClick();
        HomeScreenTest.idle();
        // Two steps down reach the Live TV row, which starts that package's activity by component.
        inPopup(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(new ComponentName("com.example.livetv", "com.example.livetv.Main"), started().getComponent());
    }

    @Test
    public void settingsMenuRowAndInputTilesOpenThePopupOrTheirInput() throws Exception {
        // The phone app pinned both HDMI inputs as tiles and sent HDMI 2 on to an input the TV lacks.
        Files.writeString(new File(app.getFilesDir(), "desktop-state.json").toPath(), "{\"revision\": 0, "
                + "\"files\": {}, \"names\": {}, \"hidden\": [], \"effects\": \"smooth\", \"pinnedSources\": "
                + "[\"stubs.tvinput/.Passthrough/HW1\", \"stubs.tvinput/.Passthrough/HW2\"], "
                + "\"sourceTargets\": {\"stubs.tvinput/.Passthrough/HW2\": \"stubs.tvinput/.Passthrough/HW9\"}}");
        MainActivity a = start("HDMI 1=connected,HDMI 2=disconnected", "{\"top_menu\": true}");
        a.findViewById(R.id.btnSettings).performClick();
        HomeScreenTest.idle();
        // The second row of the settings menu opens the same inputs popup that the Inputs button
        // opens.
        inPopup(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("HDMI 1|Connected", "HDMI 2|Not connected"), rows(a));
        inPopup(a, KeyEvent.KEYCODE_BACK);

        // Tile navigation is driven through the activity window's decor view, not through the
        // popup.
        View grid = a.getWindow().getDecorView();
        HomeScreenTest.press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        HomeScreenTest.press(grid, KeyEvent.KEYCODE_ENTER);
        assertEquals(TvContract.buildChannelUriForPassthroughInput(tv.tv.id("HDMI 1")), started().getData());
        HomeScreenTest.press(grid, KeyEvent.KEYCODE_DPAD_RIGHT);
        HomeScreenTest.press(grid, KeyEvent.KEYCODE_ENTER);
        // The HDMI 2 tile launches nothing, because its target HW9 is missing; it opens the inputs
        // popup instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("HDMI 1|Connected", "HDMI 2|Not connected"), rows(a));
    }

    @Test
    public void vendorSourcesAreListedAndSwitchedThroughTheVendorProvider() throws Exception {
        VendorSources.Provider vendor = VendorSources.Provider.install("AV:2,HDMI:5:HDMI 1,VOD:9:Apps");
        // An empty inputs string leaves the vendor provider, which this config key turns on, as
        // the only source of rows.
        MainActivity a = start("", "{\"coocaa_sources\": true}");
        // Without TV inputs the popup offers the vendor's sources, in its source order.
        assertEquals(View.VISIBLE, a.btnInputs.getVisibility());
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        assertEquals(List.of("AV", "HDMI 1", "Apps"), rows(a));
        inPopup(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals("HDMI:5", vendor.tv.current);
        assertNull(ShadowToast.getTextOfLatestToast());

        // A source the TV no longer has is refused: the user is told.
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        // The vendor's sources are emptied after the popup has opened but before Enter, so the
        // switch fails and the not_available toast is shown.
        vendor.tv.sources.clear();
        inPopup(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(a.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewInputsIsRoutedToTheHomePopup() throws Exception {
        MainActivity a = start("HDMI 1=connected", null);
        // InputsRequestActivity is enabled and is what VIEW_INPUTS resolves to. When built, it
        // forwards the action to MainActivity, and delivering that intent through newIntent opens
        // the popup.
        ComponentName router = new ComponentName(app, InputsRequestActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(router));
        assertEquals(router, new Intent(VIEW_INPUTS).resolveActivity(app.getPackageManager()));
        // The router hands the request to the home screen, which opens its popup.
        Robolectric.buildActivity(InputsRequestActivity.class, new Intent(VIEW_INPUTS)).setup();
        Intent forwarded = started();
        assertEquals(new ComponentName(app, MainActivity.class), forwarded.getComponent());
        assertEquals(VIEW_INPUTS, forwarded.getAction());
        home.newIntent(forwarded);
        HomeScreenTest.idle();
        assertEquals(List.of("HDMI 1|Connected"), rows(a));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void viewInputsRouterStaysOffWhenNotWanted() throws Exception {
        // With handle_view_inputs off, the component keeps its DEFAULT state, meaning the enabled
        // setting was never written.
        start("HDMI 1=connected", "{\"handle_view_inputs\": false}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, InputsRequestActivity.class)));
    }

    @Test
    public void bootOpensLiveTvOncePerBoot() throws Exception {
        FakeApps.install(app, "com.example.livetv");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        start("HDMI 1=connected", "{\"boot_to_live_tv\": true, \"live_tv_package\": \"com.example.livetv\"}");
        assertEquals("com.example.livetv", started().getComponent().getPackageName());
        home.pause().stop().restart().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 5);
        home.pause().stop().restart().resume();
        assertEquals("com.example.livetv", started().getComponent().getPackageName());
    }

    @Test
    public void bootOpensTheChosenAppWhenNoLiveTv() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // Without inputs and without a Live TV package, the package named under open_on_start in
        // launcher_settings is launched at boot instead.
        app.getSharedPreferences("launcher_settings", 0).edit().putString("open_on_start", "com.example.alpha").commit();
        start("", null);
        assertEquals("com.example.alpha", started().getComponent().getPackageName());
    }

    @Test
    public void inputsButtonSignalFollowsTheHdmiConnection() throws Exception {
        // Full effects (the phone app's setting), so the signal animates.
        Files.writeString(new File(app.getFilesDir(), "desktop-state.json").toPath(),
                "{\"revision\": 0, \"files\": {}, \"names\": {}, \"hidden\": [], \"effects\": \"full\"}");
        MainActivity a = start("HDMI 1=disconnected,HDMI 2=disconnected", null);
        // The compact header's Inputs button, as onCreate builds it there.
        a.compactHeaderIcons = true;
        a.inputSignal = new InputSignalDrawable(a, a.density);
        a.updateInputsButton();
        assertEquals(View.GONE, a.btnInputs.getVisibility());
        // The TV reports a device on HDMI 2: the button shows with its signal running.
        tv.setState("HDMI 2", TvInputs.CONNECTED);
        HomeScreenTest.idle();
        assertEquals(View.VISIBLE, a.btnInputs.getVisibility());
        assertTrue("the signal pulses", a.inputSignal.phase > 0f);
        tv.setState("HDMI 2", TvInputs.DISCONNECTED);
        HomeScreenTest.idle();
        assertEquals(View.GONE, a.btnInputs.getVisibility());
        assertFalse(a.inputSignal.animator.isStarted());
        assertEquals(0f, a.inputSignal.phase, 0f);
    }

    @Test
    public void allConnectedHdmiStatesAreNotTrustedAndConnectedOnlyHidesTheRest() throws Exception {
        MainActivity a = start("HDMI 1=connected,HDMI 2=connected,AV=connected", "{\"inputs_connected_only\": true}");
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        // Every HDMI input says connected: no state is shown, none is hidden; AV waits behind "more".
        assertEquals(List.of("HDMI 1", "HDMI 2", "More inputs"), rows(a));
        inPopup(a, KeyEvent.KEYCODE_BACK);

        tv.setState("HDMI 2", TvInputs.DISCONNECTED);
        a.btnInputs.performClick();
        HomeScreenTest.idle();
        assertEquals(List.of("HDMI 1|Connected", "More inputs"), rows(a));
        inPopup(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of("HDMI 1|Connected", "HDMI 2|Not connected", "AV"), rows(a));
    }
}
