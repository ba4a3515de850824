package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock, "hold:KEY" holds a key for a long
 * press, "restart" closes the screen and starts it anew), start.png (default target/start.png),
 * start.config (config.json text, put where the app reads it), start.cards (pkg=label[|caption],...:
 * apps declaring a module card; \\uXXXX in a label is that character), start.network=none (no network).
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
        for (String pkg : list("start.apps")) FakeApps.install(app, pkg);
        for (String pair : list("start.cards")) {
            String[] kv = pair.split("=", 2);
            StringBuilder label = new StringBuilder();
            java.util.regex.Matcher escape = java.util.regex.Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(kv[1]);
            while (escape.find()) escape.appendReplacement(label, String.valueOf((char) Integer.parseInt(escape.group(1), 16)));
            String[] parts = escape.appendTail(label).toString().split("\\|", 2);
            android.os.Bundle meta = new android.os.Bundle();
            if (parts.length > 1) meta.putString("com.daldano.tv.card.CAPTION", parts[1]);
            FakeApps.card(app, kv[0], parts[0], meta);
        }
        if (System.getProperty("start.config") != null) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            try (FileOutputStream out = new FileOutputStream(new java.io.File(app.getExternalFilesDir(null), "config.json"))) {
                out.write(System.getProperty("start.config").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        if ("none".equals(System.getProperty("start.network"))) {
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        // The window manager gives the new window focus.
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        settle();
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.equals("restart")) {
                System.out.println("restart");
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
                controller.windowFocusChanged(true);
                activity = controller.get();
            } else {
                boolean hold = key.startsWith("hold:");
                String name = hold ? key.substring(5) : key;
                int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
                System.out.println((hold ? "hold " : "key ") + KeyEvent.keyCodeToString(code));
                key(controller, code, hold ? 1000 : 0);
            }
            settle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        View root = activity.getWindow().getDecorView();
        // Every window: the screen, then any dialog or popup over it.
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) print(window);
        View focused = top().findFocus();
        if (focused != null) System.out.println("focus " + focused.getClass().getSimpleName() + " "
                + (focused.getId() > 0 ? focused.getResources().getResourceEntryName(focused.getId()) : "")
                + (focused instanceof TextView ? " " + ((TextView) focused).getText() : ""));
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png + " " + shot.getWidth() + "x" + shot.getHeight());
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A key as the host delivers it: to the top window, held for hold ms; an arrow that no view
     * takes moves focus; then window focus follows the top window.
     */
    static void key(org.robolectric.android.controller.ActivityController<? extends Activity> controller, int code, long hold) {
        View top = top();
        if (!top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                    : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = top.findFocus();
            View next = direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
        boolean front = top() == controller.get().getWindow().getDecorView();
        if (front != controller.get().hasWindowFocus()) {
            controller.windowFocusChanged(front);
            settle();
        }
    }

    /** Keys go to the top window: a dialog or popup when one is open, else the screen. */
    private static View top() {
        java.util.List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1);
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
