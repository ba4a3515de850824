package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
 * start.prefs (file:key=value,...: preferences as the app would have stored them; whole numbers
 * and true/false are stored as such). start.gles (the GPU's OpenGL ES version, default 0x20000;
 * 0: none). start.aerials (film files, run with StartVideo: the aerial host stand-in
 * stubs.AerialHost serves them at https://sylvan.apple.com/aerials/NAME and the host's media player
 * plays any file it is given). Video and surface views get their surface. "sleep:<seconds>" lets
 * background threads run in real time. "pond:<frames>" runs that many 1/30 s frames of the
 * pond's world, which the GL thread would draw on a device, and prints its state. "show" prints
 * the screen, "files:<folder>" the files in that folder of the app's files, "click:<label>" selects
 * the view with that text or description and presses OK on it, "open:<activity>" opens that
 * activity of the app in front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    private android.widget.Toast toast;
    private Activity finished;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A TV is driven by keys, not touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Vsync comes with the clock, as on a device, so a view that draws every frame (the pond)
        // does not hold the clock still.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        for (String pkg : list("start.apps")) FakeApps.install(app, pkg);
        // The TV's GPU: OpenGL ES 2.0 unless start.gles names another version (0: none).
        android.content.pm.ConfigurationInfo gpu = new android.content.pm.ConfigurationInfo();
        gpu.reqGlEsVersion = Integer.decode(System.getProperty("start.gles", "0x20000"));
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setDeviceConfigurationInfo(gpu);
        for (String entry : list("start.prefs")) {
            String[] fkv = entry.split("[:=]", 3);
            android.content.SharedPreferences.Editor edit = app.getSharedPreferences(fkv[0], 0).edit();
            if (fkv[2].matches("-?\\d+")) edit.putInt(fkv[1], Integer.parseInt(fkv[2]));
            else if (fkv[2].matches("true|false")) edit.putBoolean(fkv[1], Boolean.parseBoolean(fkv[2]));
            else edit.putString(fkv[1], fkv[2]);
            edit.commit();
        }
        if (list("start.aerials").length > 0) {
            java.io.File[] films = new java.io.File[list("start.aerials").length];
            for (int i = 0; i < films.length; i++) films[i] = new java.io.File(list("start.aerials")[i]);
            new stubs.Https(0).route("/aerials/", new stubs.AerialHost(films)).useAsProxy();
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                System.out.println("media player plays " + org.robolectric.util.ReflectionHelpers.getField(source, "dataSource"));
                ShadowMediaPlayer.MediaInfo film = new ShadowMediaPlayer.MediaInfo(60_000, 200);
                film.scheduleInfoAtOffset(1, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                return film;
            });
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
        settle();
        // The window manager gives the new window focus once it is shown.
        if (controller.get().getWindow().getDecorView().getViewRootImpl() != null) controller.windowFocusChanged(true);
        Activity activity = controller.get();
        settle();
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.equals("show")) {
                for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) print(window);
                View focus = activity.getWindow().getDecorView().findFocus();
                if (focus != null) System.out.println("focus " + (focus instanceof TextView ? ((TextView) focus).getText() : focus.getContentDescription()));
            } else if (key.startsWith("open:")) {
                System.out.println(key);
                activity = Robolectric.buildActivity(Class.forName("com.daldano.tv." + key.substring(5)).asSubclass(Activity.class)).setup().get();
            } else if (key.startsWith("click:")) {
                System.out.println(key);
                java.util.List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
                for (int i = windows.size() - 1; i >= 0 && !click(windows.get(i), key.substring(6)); i--) { }
            } else if (key.startsWith("files:")) {
                java.io.File[] files = new java.io.File(app.getFilesDir(), key.substring(6)).listFiles();
                System.out.println(key + " holds " + (files == null ? 0 : files.length) + " files");
                for (java.io.File file : files == null ? new java.io.File[0] : files)
                    System.out.println("  " + file.getName() + " " + file.length() + " bytes");
            } else if (key.startsWith("sleep:")) {
                Thread.sleep(Long.parseLong(key.substring(6)) * 1000);
            } else if (key.startsWith("pond:")) {
                com.daldano.tv.pond.PondSurface pond = ((MainActivity) activity).pond;
                java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
                pond.queueEvent(queued::countDown);
                queued.await(10, java.util.concurrent.TimeUnit.SECONDS);
                com.daldano.tv.pond.PondRenderer world = pond.pond;
                for (int i = Integer.parseInt(key.substring(5)); i > 0; i--) world.step(1 / 30f);
                System.out.println("pond: " + world.world.fish.size() + " koi, " + world.world.food.size()
                        + " pellets, fishing stage " + world.fishing.stage + (world.reported == null ? ""
                        : ", caught a koi of skin " + world.reported.skin + " worth " + world.reported.merit));
            } else {
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                System.out.println("key " + KeyEvent.keyCodeToString(code));
                View focus = activity.getWindow().getDecorView();
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle();
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast)
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            toast = ShadowToast.getLatestToast();
            if (activity.isFinishing() && finished != activity) System.out.println("finishing " + activity.getClass().getSimpleName());
            if (activity.isFinishing()) finished = activity;
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("started " + started.toUri(0));
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("started " + started.toUri(0));
        View root = activity.getWindow().getDecorView();
        // Every window: the screen, then any dialog or popup over it.
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) print(window);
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
        // The compositor gives each video and surface view its surface.
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) surfaces(window);
    }

    /** Selects the shown view with that text or description and presses OK on it. */
    private static boolean click(View view, String label) {
        if (!view.isShown()) return false;
        if (label.equals(String.valueOf(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription()))) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof android.widget.AbsListView) {
                    android.widget.AbsListView list = (android.widget.AbsListView) v.getParent();
                    return list.performItemClick(v, list.getPositionForView(v), 0);
                }
                if (v.isClickable()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    private static final java.util.Set<View> surfaced = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    private static void surfaces(View view) {
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
            android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // A GL view's surface would need the GL context that the host lacks.
        if (view instanceof android.view.SurfaceView && !(view instanceof android.opengl.GLSurfaceView) && surfaced.add(view)) {
            ((org.robolectric.shadows.ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder()
                    .emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text " + ((TextView) view).getText());
        else if (!(view instanceof ViewGroup) && !view.isFocusable() && view.getContentDescription() != null)
            System.out.println("described " + view.getContentDescription().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
