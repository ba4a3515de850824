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
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
 * The clock is the machine's. Keys go to the popup window in front, else the activity; an arrow key
 * that no view takes moves the focus, as the view root does on a device, and getCurrentFocus() tells
 * the focused view. start.config: a config.json
 * (JSON text) for the app. start.inputs: the stand-in TV input service (stubs.TvInputs) with these
 * inputs in place of the TV's; start.sources: the stand-in vendor source provider (stubs.VendorSources).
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
        // Framework time (the clock views, handlers) runs from the machine's time, as app code's does.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The TV has booted once.
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
        if (System.getProperty("start.config") != null)
            java.nio.file.Files.writeString(new java.io.File(app.getFilesDir(), "config.json").toPath(),
                    System.getProperty("start.config"));
        if (System.getProperty("start.inputs") != null) stubs.TvInputs.Service.install(System.getProperty("start.inputs"));
        stubs.VendorSources.Provider sources = System.getProperty("start.sources") == null ? null
                : stubs.VendorSources.Provider.install(System.getProperty("start.sources"));
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        settle();
        // The activity's current focus follows its views' focus, as on a device.
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(activity).setCurrentFocus(now));
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else {
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key " + KeyEvent.keyCodeToString(code));
                View focus = top(activity);
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                            ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                            : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
                    long now = android.os.SystemClock.uptimeMillis();
                    if (focus.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0))
                            || action == KeyEvent.ACTION_UP || direction == 0) continue;
                    View focused = focus.findFocus();
                    View next = focused == null ? null : focused.focusSearch(direction);
                    if (next != null) next.requestFocus(direction);
                }
                settle();
                System.out.println("focus " + describe(top(activity).findFocus()));
            }
            settle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        View root = activity.getWindow().getDecorView();
        print(root);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) print(popup.getContentView());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        if (sources != null) System.out.println("vendor source " + sources.tv.current);
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (popup != null && popup.isShowing()) {
            // The popup's window where the window manager placed it.
            View window = popup.getContentView().getRootView();
            android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
            canvas.translate(at.x, at.y);
            window.draw(canvas);
        }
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

    /** The window in front: the last popup window still showing, else the activity's. */
    private static View top(Activity activity) {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView().getRootView() : activity.getWindow().getDecorView();
    }

    /** A focused view by its text, or the first text inside it. */
    private static String describe(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return "\"" + ((TextView) view).getText() + "\"";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = describe(((ViewGroup) view).getChildAt(i));
                if (!inner.startsWith("<")) return inner;
            }
        return view == null ? "<none>" : "<" + view.getClass().getSimpleName() + ">";
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
