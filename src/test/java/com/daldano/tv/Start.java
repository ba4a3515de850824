package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
 * Keys go to the window in front (a dialog or popup, else the activity); an arrow key no view takes
 * moves the focus, as the view root does. "long:KEY" holds the key 600 ms.
 * start.config=FILE: the theme's config.json, put on the TV's mounted storage before the start.
 * start.prefs=file/key=value,...: preferences set before the start (true/false, numbers, text).
 * start.services=HomeKeyService,...: accessibility services enabled and bound as the system binds
 * them (WRITE_SECURE_SETTINGS granted as with adb); keys go through them first; "screen:off" and
 * "screen:on" turn the screen off and on.
 * start.follow=true: activities of the app that it starts come to the front, and Back returns to
 * the one below, with its result. start.data: the intent's data URI. start.print=FILE,...: files of
 * the app's files dir printed at the end. Changes of the music volume are printed.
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
        prepare(app);
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) intent.setData(android.net.Uri.parse(System.getProperty("start.data")));
        for (String pair : list("start.extras")) {
            String[] kv = pair(pair);
            intent.putExtra(kv[0], kv[1]);
        }
        front = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
        settle();
        follow(app);
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.startsWith("screen:")) {
                screen(app, key.equals("screen:on"));
            } else {
                boolean held = key.startsWith("long:");
                String name = held ? key.substring(5) : key;
                int code = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString("KEYCODE_" + name);
                System.out.println("key " + (held ? "long " : "") + name
                        + (press(code, held) ? " taken by a key service" : "") + ", focus " + label(top().findFocus()));
            }
            settle();
            follow(app);
        }
        follow(app);
        Activity activity = front.get();
        for (String name : list("start.print")) {
            File file = new File(app.getFilesDir(), name);
            System.out.println("file " + name + (file.exists() ? ":\n" + new String(Files.readAllBytes(file.toPath())).trim() : " absent"));
        }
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
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        int now = RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class)
                .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        if (volume >= 0 && now != volume) System.out.println("volume " + now);
        volume = now;
    }

    private static int toasts;
    private static int volume = -1;
    private ActivityController<? extends Activity> front;
    /** The activities below the front one, each with the request code it started the next with. */
    private final ArrayDeque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private final ArrayDeque<Integer> requests = new ArrayDeque<>();
    private ServiceHost services;

    /** The TV's state before the start: its config.json, preferences and enabled key services. */
    private void prepare(Application app) throws Exception {
        if (System.getProperty("start.config") != null) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Files.copy(Paths.get(System.getProperty("start.config")),
                    new File(app.getExternalFilesDir(null), "config.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String pref : list("start.prefs")) {
            String[] kv = pair(pref);
            int slash = kv[0].indexOf('/');
            SharedPreferences.Editor edit = app.getSharedPreferences(kv[0].substring(0, slash), 0).edit();
            String k = kv[0].substring(slash + 1);
            if (kv[1].matches("true|false")) edit.putBoolean(k, Boolean.parseBoolean(kv[1]));
            else if (kv[1].matches("-?\\d{1,9}")) edit.putInt(k, Integer.parseInt(kv[1]));
            else edit.putString(k, kv[1]);
            edit.commit();
        }
        // The TV's music volume at the start, half way up.
        app.getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
        // A normal permission, granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        services = new ServiceHost(app);
        if (list("start.services").length > 0) shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        for (String name : list("start.services")) {
            services.enable(Class.forName("com.daldano.tv." + name).asSubclass(AccessibilityService.class));
            System.out.println("bound " + name);
        }
        settle();
    }

    private static String[] pair(String text) {
        String[] kv = text.split("=", 2);
        return kv.length == 2 ? kv : new String[] {kv[0], ""};
    }

    /** A key pressed on the remote: the key services see it first, then the window in front. */
    private boolean press(int code, boolean held) {
        boolean taken = false;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(t, SystemClock.uptimeMillis(), action, code, 0);
            boolean service = false;
            for (ServiceController<? extends AccessibilityService> bound : services.bound.values())
                if (!service) service = (Boolean) ReflectionHelpers.callInstanceMethod(bound.get(), "onKeyEvent",
                        ReflectionHelpers.ClassParameter.from(KeyEvent.class, event));
            taken |= service;
            View root = top();
            if (!service && !root.dispatchKeyEvent(event) && action == KeyEvent.ACTION_DOWN) {
                int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                        : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
                View focused = root.findFocus();
                View next = focused == null || direction == 0 ? null : focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held && action == KeyEvent.ACTION_DOWN ? 600 : 50));
        }
        return taken;
    }

    /** The window in front: the last dialog or popup still showing, else the activity. */
    private View top() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) return popup.getContentView().getRootView();
        return front.get().getWindow().getDecorView();
    }

    /** A view by its id name, else its text. */
    private static String label(View view) {
        if (view == null) return "none";
        if (view.getId() > 0) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\"";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) return "\"" + ((TextView) child).getText() + "\"";
        }
        return view.getClass().getSimpleName();
    }

    private void screen(Application app, boolean on) {
        System.out.println("screen " + (on ? "on" : "off"));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Prints started activities and service changes; with start.follow the app's activities come to the front. */
    private void follow(Application app) throws Exception {
        for (String change : services.sync()) System.out.println(change);
        boolean follow = Boolean.getBoolean("start.follow");
        for (ShadowActivity.IntentForResult started; (started = shadowOf(front.get()).getNextStartedActivityForResult()) != null; ) {
            System.out.println("started " + started.intent.toUri(0));
            ResolveInfo target = app.getPackageManager().resolveActivity(started.intent, 0);
            if (!follow || target == null || !target.activityInfo.packageName.equals(app.getPackageName())) continue;
            front.pause().stop();
            if (front.get().isFinishing()) {
                front.destroy();
            } else {
                below.push(front);
                requests.push(started.requestCode);
            }
            front = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), started.intent).setup();
            settle();
        }
        if (follow && front.get().isFinishing() && !below.isEmpty()) {
            Activity done = front.get();
            front.pause().stop().destroy();
            front = below.pop();
            int request = requests.pop();
            if (request >= 0) ReflectionHelpers.callInstanceMethod(Activity.class, front.get(), "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request),
                    ReflectionHelpers.ClassParameter.from(int.class, shadowOf(done).getResultCode()),
                    ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()));
            front.restart().resume();
            System.out.println("back to " + front.get().getClass().getSimpleName());
            settle();
            follow(app);
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text " + ((TextView) view).getText());
        if (view instanceof RecyclerView && ((RecyclerView) view).getLayoutManager() instanceof GridLayoutManager)
            System.out.println("grid " + ((GridLayoutManager) ((RecyclerView) view).getLayoutManager()).getSpanCount() + " columns");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
