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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Https;
import stubs.UpdateServer;
import stubs.WallpaperServer;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock, "sleep:<ms>" waits for background
 * work, "resume" pauses and resumes the screen, "write:<uri>=<file>" writes a file through a
 * content provider), start.png (default target/start.png); start.files (a folder copied into the
 * app's external files), start.update (release APK[,served APK][,force]: the
 * update server stand-in) and start.wallpapers (images: the wallpaper server stand-in).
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
        // Shared storage is mounted, as on a TV.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        if (!System.getProperty("start.files", "").isEmpty()) {
            Path from = Path.of(System.getProperty("start.files")), to = app.getExternalFilesDir(null).toPath();
            for (Path file : Files.walk(from).toList()) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy);
            }
        }
        Https https = list("start.update").length + list("start.wallpapers").length == 0 ? null : new Https(0).useAsProxy();
        ArrayList<String> update = new ArrayList<>(java.util.Arrays.asList(list("start.update")));
        if (!update.isEmpty()) {
            boolean force = update.remove("force");
            File release = new File(update.get(0)), served = new File(update.get(update.size() - 1));
            FakeUpdates.install(app, release, served);
            https.route("/tv/", new UpdateServer(release, served, force, 0));
        }
        if (list("start.wallpapers").length > 0)
            https.route("/tv/wallpaper", new WallpaperServer(java.util.Arrays.stream(list("start.wallpapers")).map(File::new).toList()));
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
        controller = update.isEmpty() ? controller.setup() : FakeUpdates.setUpFocused(controller);
        settle();
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.startsWith("sleep:")) {
                Thread.sleep(Long.parseLong(key.substring(6)));
            } else if (key.equals("resume")) {
                controller.pause().resume();

            } else if (key.startsWith("write:")) {
                String[] target = key.substring(6).split("=", 2);
                // Written through the descriptor the provider opens, closed by the JVM's own stream.
                try (OutputStream out = new FileOutputStream(app.getContentResolver()
                        .openFileDescriptor(android.net.Uri.parse(target[0]), "w").getFileDescriptor())) {
                    out.write(Files.readAllBytes(Path.of(target[1])));
                }
            } else {
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key " + KeyEvent.keyCodeToString(code));
                View focus = controller.get().getWindow().getDecorView();
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        View root = controller.get().getWindow().getDecorView();
        print(root);
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("start.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture " + png + " " + shot.getWidth() + "x" + shot.getHeight());
        if (https != null) https.close();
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
