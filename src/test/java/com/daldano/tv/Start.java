package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
 * Keys go to the topmost window (a popup or dialog over the activity); also in start.keys:
 * "long:KEY" holds a key for a long press, "type:WORD" puts WORD in the focused text field,
 * "recreate" recreates the activity, and
 * "desktop:read", "desktop:undo", "desktop:save=FILE" send the phone's desktop broadcast from adb's
 * shell (the save sends the config last read with FILE's JSON fields put over it). start.config is
 * the TV's config.json.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A TV is driven by keys, not touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Remote.watchFocus(app);
        for (String pkg : list("start.apps")) FakeApps.install(app, pkg);
        if (System.getProperty("start.config") != null)
            for (java.io.File dir : new java.io.File[]{app.getExternalFilesDir(null), app.getFilesDir()})
                java.nio.file.Files.writeString(new java.io.File(dir, "config.json").toPath(), System.getProperty("start.config"));
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        settle();
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.equals("recreate")) {
                controller.recreate();
            } else if (key.startsWith("type:")) {
                ((android.widget.EditText) Remote.top().findFocus()).setText(key.substring(5));
            } else if (key.startsWith("desktop:")) {
                desktop(app, key.substring(8));
            } else {
                boolean hold = key.startsWith("long:");
                if (hold) key = key.substring(5);
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key " + (hold ? "long " : "") + KeyEvent.keyCodeToString(code));
                if (hold) Remote.hold(code); else Remote.press(code);
            }
            settle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) print(window);
        View focus = Remote.top().findFocus();
        if (focus != null) System.out.println("focus " + (focus.getId() > 0 ? focus.getResources().getResourceEntryName(focus.getId()) : "")
                + " " + (focus instanceof TextView ? ((TextView) focus).getText() : ""));
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Every window, popups and dialogs over the activity included, placed by their gravity. A
        // first frame starts the layout animations that only drawing runs; the second shows them done.
        for (int pass = 0; pass < 2; pass++) {
        if (pass == 1) settle();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            android.graphics.Rect frame = new android.graphics.Rect();
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
            android.view.Gravity.apply(window == root ? 0 : lp.gravity, window.getWidth(), window.getHeight(),
                    new android.graphics.Rect(0, 0, shot.getWidth(), shot.getHeight()), window == root ? 0 : lp.x,
                    window == root ? 0 : lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        }
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png + " " + shot.getWidth() + "x" + shot.getHeight());
    }

    private static void settle() {
        Remote.idle();
    }

    private static org.json.JSONObject lastRead;

    /** The phone's desktop request, as `am broadcast` from adb's shell sends it; prints the answer. */
    private static void desktop(Application app, String op) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
        String[] parts = op.split("=", 2);
        Intent request = new Intent("com.daldano.tv.action.DESKTOP").putExtra("operation", parts[0])
                .putExtra("revision", lastRead == null ? -1 : lastRead.getInt("revision"));
        if (parts.length > 1) {
            org.json.JSONObject config = lastRead.getJSONObject("config");
            org.json.JSONObject change = new org.json.JSONObject(java.nio.file.Files.readString(java.nio.file.Path.of(parts[1])));
            for (java.util.Iterator<String> k = change.keys(); k.hasNext(); ) {
                String name = k.next();
                config.put(name, change.get(name));
            }
            request.putExtra("payload", android.util.Base64.encodeToString(
                    config.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        }
        app.sendOrderedBroadcast(request, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String data = getResultData();
                try {
                    if (getResultCode() == 0) {
                        lastRead = new org.json.JSONObject(new String(android.util.Base64.decode(data.substring(9),
                                android.util.Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8));
                        org.json.JSONObject config = lastRead.getJSONObject("config");
                        data = "revision " + lastRead.getInt("revision") + " order " + config.get("order")
                                + " hidden " + config.get("hidden");
                    }
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("desktop " + op + " -> " + getResultCode() + " " + data);
            }
        }, null, -1, null, null);
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
