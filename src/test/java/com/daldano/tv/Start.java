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
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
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
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        settle();
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else {
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key " + KeyEvent.keyCodeToString(code));
                View focus = activity.getWindow().getDecorView();
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png + " " + shot.getWidth() + "x" + shot.getHeight());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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
