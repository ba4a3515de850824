package com.daldano.tv;

import static com.daldano.tv.Remote.choose;
import static com.daldano.tv.Remote.idle;
import static com.daldano.tv.Remote.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing the home screen: reorder, dock, tile menu, folders and the phone's desktop broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeEditingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> home;

    private MainActivity home(String... names) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Remote.watchFocus(app);
        for (String name : names) FakeApps.install(app, "com.example." + name);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return home.get();
    }

    @After
    public void leave() {
        synchronized (Lunar.class) {
            Lunar.editing = false;
            Lunar.cached = null;
        }
    }

    private List<String> tiles() {
        List<String> labels = new ArrayList<>();
        for (AppAdapter.Entry e : home.get().adapter.items) labels.add(e.label);
        return labels;
    }

    private void recreate() {
        home.recreate();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the dialog's focused field and presses its OK button. */
    private static void type(String text) {
        ((EditText) Remote.top().findFocus()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void item(String text) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void reorderMovesATileAndTheOrderStaysAfterRecreate() {
        MainActivity a = home("alpha", "beta", "gamma");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tiles());
        a.btnReorder.performClick();
        idle();
        assertTrue(a.reordering);
        assertEquals(a.getString(R.string.reorder_hint), ShadowToast.getTextOfLatestToast());
        press(KeyEvent.KEYCODE_ENTER);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_ENTER);
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(a.reordering);
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), tiles());
        recreate();
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), tiles());
    }

    @Test
    public void tileMenuPutsAnAppIntoTheDock() {
        home("alpha", "beta", "delta", "epsilon", "gamma");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, home.get().lastFocused);
        press(KeyEvent.KEYCODE_MENU);
        choose("Add to dock");
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("Gamma", "Beta", "Delta", "Epsilon", "Alpha"), tiles());
        recreate();
        assertEquals(Arrays.asList("Gamma", "Beta", "Delta", "Epsilon", "Alpha"), tiles());
    }

    @Test
    public void tileMenuRenamesAnApp() {
        home("alpha", "beta");
        press(KeyEvent.KEYCODE_MENU);
        choose("Rename");
        type("Films");
        // The saved order keeps the tile in its place under its new name.
        assertEquals(Arrays.asList("Films", "Beta"), tiles());
    }

    @Test
    public void folderIsCreatedFilledRenamedOpenedAndDissolved() {
        home("alpha", "beta", "gamma");
        press(KeyEvent.KEYCODE_MENU);
        choose("Move to folder");
        item("New folder");
        type("Games");
        assertEquals(Arrays.asList("Beta", "Gamma", "Games"), tiles());
        home.get().focusTile(0);
        idle();
        press(KeyEvent.KEYCODE_MENU);
        choose("Move to folder");
        item("Games");
        assertEquals(Arrays.asList("Gamma", "Games"), tiles());

        MainActivity a = home.get();
        a.grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performLongClick();
        idle();
        item("Rename folder");
        type("Play");
        assertEquals(Arrays.asList("Gamma", "Play"), tiles());

        home.get().focusTile(1);
        idle();
        press(KeyEvent.KEYCODE_ENTER);
        ListView apps = dialog().getListView();
        assertEquals("Alpha", apps.getAdapter().getItem(0));
        assertEquals("Beta", apps.getAdapter().getItem(1));
        press(KeyEvent.KEYCODE_BACK);

        home.get().grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performLongClick();
        idle();
        item("Dissolve folder");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), tiles());
    }

    @Test
    public void aFolderStoredWithoutItsAppsListShowsAndOpensEmpty() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "desktop-state.json").toPath(), "{\"revision\": 0, \"files\": {}, "
                + "\"names\": {}, \"hidden\": [], \"effects\": \"smooth\", \"folders\": {\"com.daldano.tv/Folder."
                + "0".repeat(32) + "\": {\"name\": \"Games\"}}}");
        home("alpha").focusTile(1);
        idle();
        assertEquals(Arrays.asList("Alpha", "Games"), tiles());
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(app.getString(R.string.desktop_folder_empty), shadowOf(dialog()).getMessage());
    }

    /** Sends the phone's desktop request as an ordered broadcast; returns {code, decoded data}. */
    private Object[] desktop(String operation, int revision, JSONObject config) {
        Intent request = new Intent("com.daldano.tv.action.DESKTOP").putExtra("operation", operation)
                .putExtra("revision", revision);
        if (config != null) request.putExtra("payload", Base64.encodeToString(
                config.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        Object[] result = new Object[2];
        app.sendOrderedBroadcast(request, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                String data = getResultData();
                result[1] = data.startsWith("DALDANO1:") ? new String(Base64.decode(data.substring(9),
                        Base64.NO_WRAP), StandardCharsets.UTF_8) : data;
            }
        }, null, -1, null, null);
        idle();
        return result;
    }

    @Test
    public void phoneSaveChangesTheGridUndoRestoresItAndABadProfileIsRefused() throws Exception {
        home("alpha", "beta");
        // The phone talks through adb's shell, which holds this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Object[] read = desktop("read", -1, null);
        assertEquals(0, read[0]);
        JSONObject snapshot = new JSONObject((String) read[1]);
        JSONObject config = snapshot.getJSONObject("config");
        config.getJSONArray("hidden").put("com.example.beta/.Main");
        Object[] saved = desktop("save", snapshot.getInt("revision"), config);
        assertEquals(0, saved[0]);
        assertEquals(Arrays.asList("Alpha"), tiles());

        Object[] undone = desktop("undo", new JSONObject((String) saved[1]).getInt("revision"), null);
        assertEquals(0, undone[0]);
        assertEquals(Arrays.asList("Alpha", "Beta"), tiles());

        config.put("schema", 3);
        Object[] refused = desktop("save", new JSONObject((String) undone[1]).getInt("revision"), config);
        assertEquals(1, refused[0]);
        assertEquals("DALDANO_ERROR:Read the TV again; no change confirmed.", refused[1]);
        assertEquals(Arrays.asList("Alpha", "Beta"), tiles());
    }

    @Test
    public void editDockFromSettingsMenuBackCancelsThePickedSlotFirst() {
        MainActivity a = home("alpha", "beta", "delta", "epsilon", "gamma");
        a.findViewById(R.id.btnSettings).performLongClick();
        idle();
        choose("Edit dock");
        assertTrue(a.dockEditing);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, a.dockEditSlot);
        assertEquals(4, a.focusedTilePosition());
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(-1, a.dockEditSlot);
        assertTrue(a.reordering);
        assertEquals(0, a.focusedTilePosition());
        press(KeyEvent.KEYCODE_ENTER);
        press(KeyEvent.KEYCODE_ENTER);
        assertFalse(a.reordering);
        assertEquals(Arrays.asList("Gamma", "Beta", "Delta", "Epsilon", "Alpha"), tiles());
    }

    @Test
    public void phoneIsRefusedWhileArrangingOnTvWithAStaleRevisionAndForASecondUndo() throws Exception {
        MainActivity a = home("alpha", "beta", "delta", "epsilon", "gamma");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        JSONObject snapshot = new JSONObject((String) desktop("read", -1, null)[1]);
        JSONObject config = snapshot.getJSONObject("config");
        int revision = snapshot.getInt("revision");
        a.btnReorder.performClick();
        idle();
        assertEquals(1, desktop("save", revision, config)[0]);
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(0, desktop("save", revision, config)[0]);
        assertEquals(1, desktop("save", revision, config)[0]);
        assertEquals(0, desktop("undo", revision + 1, null)[0]);
        assertEquals(1, desktop("undo", revision + 2, null)[0]);
    }

    private static void refused(String json) throws Exception {
        try {
            Lunar.validate(new JSONObject(json));
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("accepted " + json);
    }

    @Test
    public void profileRulesAcceptTheTvsOwnFolderIdsAndRefuseBrokenProfiles() throws Exception {
        String plain = "\"schema\":2,\"order\":[],\"hidden\":[],\"names\":{},\"effects\":\"auto\"";
        String id = "com.daldano.tv/Folder.0123456789abcdef0123456789abcdef";
        Lunar.validate(new JSONObject("{" + plain + ",\"folders\":{\"" + id + "\":{\"name\":\"Games\",\"apps\":[\"a.b/.C\"]}}}"));
        refused("{" + plain + ",\"folders\":{\"com.other.tv/Folder.0123456789abcdef0123456789abcdef\":{\"name\":\"G\",\"apps\":[]}}}");
        refused("{" + plain + ",\"folders\":{\"" + id + "\":{\"name\":\"G\",\"apps\":[\"a.b/.C\"]},"
                + "\"" + id.replace('0', '1') + "\":{\"name\":\"H\",\"apps\":[\"a.b/.C\"]}}}");
        refused("{" + plain + ",\"folders\":{\"" + id + "\":{\"name\":\"G\",\"apps\":[\"" + id + "\"]}}}");
        refused("{" + plain + ",\"extra\":1}");
        refused("{" + plain.replace("\"order\":[]", "\"order\":[\"a.b/.C\",\"a.b/.C\"]") + "}");
        refused("{" + plain.replace("\"names\":{}", "\"names\":{\"a.b/.C\":\"x\\u0007\"}") + "}");
        refused("{" + plain.replace("auto", "fast") + "}");
    }
}
