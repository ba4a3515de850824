package com.daldano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Module cards (issue 8): the scan, the prompt, the decision in cards.json, the list, updates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ModuleCardsTest {
    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        config(app, "{\"module_cards\": true}");
        Shamsi.broken = false;
    }

    /** Writes config.json where the app reads it: the external files folder, storage mounted. */
    static void config(Application app, String json) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "config.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Starts (or starts again) the home screen and gives its window focus, as the host does. */
    private MainActivity start() {
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        settle();
        return controller.get();
    }

    /** Keys as the host delivers them: to the top window, focus following it. */
    private void press(int... codes) {
        for (int code : codes) Remote.press(code);
    }

    static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static Bundle meta(String caption, String accent) {
        Bundle meta = new Bundle();
        if (caption != null) meta.putString("com.daldano.tv.card.CAPTION", caption);
        if (accent != null) meta.putString("com.daldano.tv.card.ACCENT", accent);
        return meta;
    }

    private static AppAdapter.Entry tile(MainActivity a, String pkg) {
        for (Object item : a.adapter.items) {
            if (item instanceof AppAdapter.Entry && ((AppAdapter.Entry) item).pkg.equals(pkg)) return (AppAdapter.Entry) item;
        }
        return null;
    }

    private String store() throws Exception {
        File file = new File(app.getFilesDir(), "cards.json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void validCardIsOfferedAndShowPutsItOnTheGridAcrossARestart() throws Exception {
        FakeApps.card(app, "com.example.alpha", "Alpha Live", meta("Scores", "#80E8A33D"));
        FakeApps.card(app, "com.example.beta", "Be\u0007ta", null);
        MainActivity a = start();
        assertEquals(1, a.cards.size());
        assertEquals("Alpha", tile(a, "com.example.alpha").label);
        assertNotNull("the valid card is offered", a.cardPrompt);
        List<String> prompt = texts(a.cardPrompt.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(prompt.toString(), prompt.contains("Show the card of Alpha?"));
        // Keep has focus; Right moves to Show.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(a.cardPrompt);
        assertTrue(store(), store().contains("\"visibility\":\"show\""));
        AppAdapter.Entry tile = tile(a, "com.example.alpha");
        assertEquals(2, tile.kind);
        assertEquals("Alpha Live", tile.label);
        assertEquals("Alpha Live · Scores", tile.name);
        assertEquals(0xFFE8A33D, tile.ambient);
        assertEquals(0, tile(a, "com.example.beta").kind);

        a = start();
        assertEquals(4, a.cards.get(0).state);
        assertNull("a decided card is not asked again", a.cardPrompt);
        assertEquals(2, tile(a, "com.example.alpha").kind);
    }

    @Test
    public void backOnThePromptCountsAsKeepHidden() throws Exception {
        FakeApps.card(app, "com.example.alpha", "Alpha", null);
        MainActivity a = start();
        press(KeyEvent.KEYCODE_BACK);
        assertNull(a.cardPrompt);
        assertTrue(store(), store().contains("\"visibility\":\"hide\""));
        assertEquals(5, a.cards.get(0).state);
        assertEquals(0, tile(a, "com.example.alpha").kind);
    }

    /** Long-presses Settings and chooses "Module cards" in its menu. */
    private static void openModuleCards(MainActivity a) {
        a.findViewById(R.id.btnSettings).performLongClick();
        settle();
        LinearLayout rows = a.openPopup.getContentView().findViewById(R.id.rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains("Module cards")) rows.getChildAt(i).performClick();
        }
        settle();
    }

    private static String state(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void listShowsEveryCardWithItsStateAndChoosingOneFlipsIt() throws Exception {
        MainActivity a = start();
        openModuleCards(a);
        assertEquals(a.getString(R.string.no_module_cards), ShadowToast.getTextOfLatestToast());

        FakeApps.card(app, "com.example.alpha", "Alpha", null);
        FakeApps.card(app, "com.example.gamma", "Gamma", null);
        a = start();
        // Prompts come one at a time, by package name: Show alpha, then Keep hidden gamma.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(((TextView) a.cardPrompt.findViewById(R.id.identity)).getText().toString().startsWith("com.example.gamma"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(a.cardPrompt);

        openModuleCards(a);
        LinearLayout list = a.openPopup.getContentView().findViewById(R.id.rows);
        assertEquals(2, list.getChildCount());
        assertEquals("Shown", state(list, 0));
        assertEquals("Hidden", state(list, 1));
        list.getChildAt(1).performClick();
        settle();
        assertEquals("Shown", state(list, 1));
        assertEquals(2, tile(a, "com.example.gamma").kind);
        list.getChildAt(0).performClick();
        settle();
        assertEquals("Hidden", state(list, 0));
        assertEquals(0, tile(a, "com.example.alpha").kind);
    }

    @Test
    public void aResignedOrRelabelledCardIsFlaggedAndAskedAgain() throws Exception {
        FakeApps.card(app, "com.example.alpha", "Alpha", null);
        MainActivity a = start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.alpha");
        info.signatures = new Signature[] {new Signature("another key".getBytes(StandardCharsets.UTF_8))};
        a = start();
        assertEquals(2, a.cards.get(0).state);
        assertEquals(a.getString(R.string.card_prompt_resigned, "Alpha"),
                ((TextView) a.cardPrompt.findViewById(R.id.body)).getText().toString());
        assertEquals(0, tile(a, "com.example.alpha").kind);
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);

        FakeApps.card(app, "com.example.alpha", "Alpha Live", null);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.alpha").signatures = info.signatures;
        a = start();
        assertEquals(3, a.cards.get(0).state);
        assertEquals(a.getString(R.string.card_prompt_relabelled, "Alpha"),
                ((TextView) a.cardPrompt.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void scanLeavesOutCardsThatBreakTheRules() throws Exception {
        FakeApps.install(app, "com.example.beta");
        FakeApps.card(app, "com.example.hdmi", "HDMI 2", null);
        FakeApps.card(app, "com.example.fake", "Beta", null);
        FakeApps.card(app, "com.example.one", "Sports Hub", null);
        FakeApps.card(app, "com.example.two", "sports-hub", null);
        FakeApps.card(app, "com.example.paint", "Paint", meta(null, "orange"));
        FakeApps.card(app, "com.example.long", "Caption", meta("x".repeat(61), null));
        FakeApps.card(app, "com.example.fine", "Fine", meta("  two  words ", "#123456"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Cards.selfChecked = false;
        MainActivity a = start();
        assertEquals(1, a.cards.size());
        assertEquals("com.example.fine", a.cards.get(0).pkg);
        assertEquals("two words", a.cards.get(0).caption);
        String log = ShadowLog.getLogsForTag("DaldaNoCards").toString();
        assertTrue(log, log.contains("self-check ok"));
        for (String reason : new String[] {"com.example.hdmi: label 'HDMI 2' is reserved",
                "com.example.fake: label 'Beta' is another app's name",
                "com.example.one: another card is also named", "com.example.two: another card is also named",
                "com.example.paint: accent 'orange'", "com.example.long: caption is longer than 60"}) {
            assertTrue(reason + " in " + log, log.contains(reason));
        }
    }

    @Test
    public void malformedStoreStartsTheDecisionsOver() throws Exception {
        FakeApps.card(app, "com.example.alpha", "Alpha", null);
        Files.write(new File(app.getFilesDir(), "cards.json").toPath(),
                "{\"cards\":{\"com.example.alpha\":{\"visibility\":\"maybe\"}}}".getBytes(StandardCharsets.UTF_8));
        MainActivity a = start();
        assertEquals(1, a.cards.get(0).state);
        assertNotNull(a.cardPrompt);
        assertNull(Cards.decode("{}"));
    }
}
