package com.daldano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part for one screen of the app and no more. Options (system properties):
 * start.activity (simple class name, default MainActivity), start.action, start.extras (k=v,k=v),
 * start.apps (packages installed as fake launchable apps), start.keys (KeyEvent names without
 * KEYCODE_, or numbers; "wait:<seconds>" advances the clock), start.png (default target/start.png).
 * Keys go to the window in front (the last dialog still showing, else the activity); an arrow key
 * that no view takes moves the focus, as the view root does on a device.
 * start.follow=true: activities of the app that it starts come to the front, other apps' take the
 * screen (and "app:<package>" opens one, as from the launcher); "show" prints the screen.
 * start.adbd=PORT: the stand-in adb daemon (stubs.Adbd) listens on PORT in place of the TV's, and
 * the accessibility services that its secure settings enable are bound, as the system does;
 * "answer:right" / "answer:wrong" answer the child-lock question shown.
 * The clock is the machine's, and getCurrentFocus() tells the focused view. start.config: a
 * config.json (JSON text) for the app. start.cards (pkg=label[|caption],...: apps that declare a
 * module card; \\uXXXX in a label is that character). start.network=none: no network.
 * start.inputs: the stand-in TV input service (stubs.TvInputs) with these inputs in place of the
 * TV's; start.files: a folder copied into the app's external files (wallpapers/,
 * wallpaper.jpg, config.json), shared storage mounted as on a TV. start.update (release
 * APK[,served APK][,force]): the update server stand-in (stubs.UpdateServer), with the host's
 * package manager told what the APKs say of themselves (FakeUpdates). start.wallpapers (images):
 * the wallpaper server stand-in (stubs.WallpaperServer). start.sources: the stand-in vendor source provider
 * (stubs.VendorSources).
 * start.prefs (file:key=value,...: preferences as the app would have stored them; whole numbers
 * and true/false are stored as such). start.gles (the GPU's OpenGL ES version, default 0x20000;
 * 0: none). start.aerials (film files, run with StartVideo: the aerial host stand-in
 * stubs.AerialHost serves them at https://sylvan.apple.com/aerials/NAME and the host's media player
 * plays any file it is given). Video and surface views get their surface. "sleep:<seconds>" lets
 * background threads run in real time. "pond:<frames>" runs that many 1/30 s frames of the
 * pond's world, which the GL thread would draw on a device, and prints its state. "show" prints
 * the screen, "files:<folder>" the files in that folder of the app's files, "click:<label>" selects
 * the view with that text or description and presses OK on it, "open:<activity>" opens that
 * activity of the app in front. "long:KEY" holds a key for a long press, "type:WORD" puts WORD in
 * the focused text field, "recreate" recreates the activity, "restart" closes the first screen
 * and starts it anew (what stays is what the app's files hold), and "desktop:read", "desktop:undo",
 * "desktop:save=FILE" send the phone's desktop broadcast from adb's shell (the save sends the
 * config last read with FILE's JSON fields put over it). "resume" pauses and resumes the activity in
 * front (returns to it when it was left); "write:<uri>=<file>" writes the file through a content
 * provider, as `adb shell content write` does, and "call:<uri>=<method>" calls the provider's
 * method, as `adb shell content call` does.
 * start.services (simple class names: the app's accessibility services enabled in the secure
 * settings and bound, as the system binds them, WRITE_SECURE_SETTINGS granted as by adb; keys
 * reach bound services first, and a service that the settings turn off or on is unbound or bound
 * again). "screen:off" / "screen:on" switch the screen. start.data: the intent's data URI.
 * Changes of the music volume and the columns of a grid are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    private ActivityController<? extends Activity> front;
    /** The other app in front, or null when the app's own activity is. */
    private String outside;
    private boolean stopped;
    private stubs.Adbd adbd;
    private int toasts;
    private Activity finished;
    private ServiceHost host;
    private int volume = -1;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A TV is driven by keys, not touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The activities' current focus follows their views' focus, as on a device.
        Remote.watchFocus(app);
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
        if ("none".equals(System.getProperty("start.network")))
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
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
        // Shared storage is mounted, as on a TV.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        if (System.getProperty("start.files") != null) {
            java.nio.file.Path from = java.nio.file.Path.of(System.getProperty("start.files")), to = app.getExternalFilesDir(null).toPath();
            for (java.nio.file.Path file : java.nio.file.Files.walk(from).toList()) {
                java.nio.file.Path copy = to.resolve(from.relativize(file).toString());
                if (java.nio.file.Files.isDirectory(file)) java.nio.file.Files.createDirectories(copy);
                else java.nio.file.Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        java.util.List<String> update = new java.util.ArrayList<>(List.of(list("start.update")));
        stubs.Https servers = update.isEmpty() && list("start.wallpapers").length == 0 ? null : new stubs.Https(0).useAsProxy();
        if (!update.isEmpty()) {
            boolean force = update.remove("force");
            java.io.File release = new java.io.File(update.get(0)), served = new java.io.File(update.get(update.size() - 1));
            FakeUpdates.install(app, release, served);
            servers.route("/tv/", new stubs.UpdateServer(release, served, force, 0));
        }
        if (list("start.wallpapers").length > 0)
            servers.route("/tv/wallpaper", new stubs.WallpaperServer(
                    java.util.Arrays.stream(list("start.wallpapers")).map(java.io.File::new).toList()));
        // Framework time (the clock views, handlers) runs from the machine's time, as app code's does.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The TV has booted once.
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
        if (System.getProperty("start.config") != null)
            for (java.io.File dir : new java.io.File[]{app.getExternalFilesDir(null), app.getFilesDir()})
                java.nio.file.Files.writeString(new java.io.File(dir, "config.json").toPath(), System.getProperty("start.config"));
        if (System.getProperty("start.inputs") != null) stubs.TvInputs.Service.install(System.getProperty("start.inputs"));
        stubs.VendorSources.Provider sources = System.getProperty("start.sources") == null ? null
                : stubs.VendorSources.Provider.install(System.getProperty("start.sources"));
        if (list("start.services").length > 0) {
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
            host = new ServiceHost(app);
            // The host's music stream starts at its top; a TV's sits half way.
            app.getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
            for (String name : list("start.services")) {
                host.enable(Class.forName("com.daldano.tv." + name).asSubclass(AccessibilityService.class));
                System.out.println("bound " + name);
            }
        }
        if (System.getProperty("start.adbd") != null) {
            adbd = new stubs.Adbd(Integer.parseInt(System.getProperty("start.adbd")));
            System.out.println("adbd 127.0.0.1:" + adbd.port());
        }
        Class<?> type = Class.forName("com.daldano.tv." + System.getProperty("start.activity", "MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) intent.setData(android.net.Uri.parse(System.getProperty("start.data")));
        for (String pair : list("start.extras")) {
            String[] kv = pair.split("=", 2);
            intent.putExtra(kv[0], kv[1]);
        }
        holdVsync();
        ActivityController<? extends Activity> first = Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
        // With the update server in place, the window has focus before its answer can come, as on a TV.
        front = update.isEmpty() ? first.setup() : FakeUpdates.setUpFocused(first);
        settle();
        focus();
        follow(app);
        for (String key : list("start.keys")) {
            if (key.startsWith("wait:")) {
                ShadowLooper.idleMainLooper(Long.parseLong(key.substring(5)), java.util.concurrent.TimeUnit.SECONDS);
            } else if (key.startsWith("app:")) {
                System.out.println("app " + key.substring(4));
                leave();
                outside = key.substring(4);
                windowChanged(outside, "");
            } else if (key.startsWith("screen:")) {
                System.out.println(key);
                shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(key.equals("screen:on"));
                app.sendBroadcast(new Intent(key.equals("screen:on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
            } else if (key.equals("show")) {
                show();
            } else if (key.startsWith("answer:")) {
                // The child reads the question; the stored snapshot holds the right option.
                org.json.JSONArray question = new org.json.JSONArray(ChildLock.state(app).getString("question_snapshot", "[]"));
                if (question.length() < 6) {
                    System.out.println("answer: no question shown");
                    continue;
                }
                String right = question.getString(2 + question.getInt(1));
                String chosen = right;
                for (int i = 2; i < question.length() && key.equals("answer:wrong") && chosen.equals(right); i++) chosen = question.getString(i);
                System.out.println("answer " + chosen + " (" + key.substring(7) + ")");
                java.util.ArrayList<View> found = new java.util.ArrayList<>();
                top().findViewsWithText(found, chosen, View.FIND_VIEWS_WITH_TEXT);
                for (View view : found) if (view instanceof Button && chosen.contentEquals(((Button) view).getText())) view.requestFocus();
                press(top(), KeyEvent.KEYCODE_DPAD_CENTER, false);
            } else if (key.equals("restart")) {
                // The launcher is closed and started anew: what it keeps is what its files hold.
                System.out.println("restart");
                if (!stopped) front.pause().stop();
                front.destroy();
                front = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
                stopped = false;
                outside = null;
                settle();
                focus();
            } else if (key.equals("recreate")) {
                // As the system does: the state is saved, the activity destroyed and a new one created from it.
                android.os.Bundle state = new android.os.Bundle();
                front.pause().saveInstanceState(state).stop().destroy();
                front = Robolectric.buildActivity(front.get().getClass(), front.getIntent()).setup(state);
                settle();
                focus();
            } else if (key.startsWith("type:")) {
                ((android.widget.EditText) top().findFocus()).setText(key.substring(5));
            } else if (key.startsWith("desktop:")) {
                desktop(app, key.substring(8));
            } else if (key.startsWith("open:")) {
                System.out.println(key);
                leave();
                front = Robolectric.buildActivity(Class.forName("com.daldano.tv." + key.substring(5)).asSubclass(Activity.class)).setup();
                stopped = false;
                settle();
                focus();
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
            } else if (key.equals("resume")) {
                System.out.println("resume " + front.get().getClass().getSimpleName());
                if (stopped) front.restart();
                else front.pause();
                front.resume();
                stopped = false;
                outside = null;
                // A screen that the app recreates on resume is shown at once, which needs vsync free.
                org.robolectric.shadows.ShadowChoreographer.setPaused(false);
                settle();
                holdVsync();
            } else if (key.startsWith("write:")) {
                String[] target = key.substring(6).split("=", 2);
                try (java.io.OutputStream out = new FileOutputStream(app.getContentResolver()
                        .openFileDescriptor(android.net.Uri.parse(target[0]), "w").getFileDescriptor())) {
                    out.write(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(target[1])));
                }
                System.out.println("wrote " + target[0]);
            } else if (key.startsWith("call:")) {
                String[] target = key.substring(5).split("=", 2);
                try {
                    android.os.Bundle answer = app.getContentResolver().call(android.net.Uri.parse(target[0]), target[1], null, null);
                    System.out.println("call " + target[1] + " -> " + (answer == null ? null : answer.keySet()));
                } catch (SecurityException refused) {
                    System.out.println("call " + target[1] + " refused: " + refused.getMessage());
                }
            } else if (key.startsWith("pond:")) {
                com.daldano.tv.pond.PondSurface pond = ((MainActivity) front.get()).pond;
                java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
                pond.queueEvent(queued::countDown);
                queued.await(10, java.util.concurrent.TimeUnit.SECONDS);
                com.daldano.tv.pond.PondRenderer world = pond.pond;
                for (int i = Integer.parseInt(key.substring(5)); i > 0; i--) world.step(1 / 30f);
                System.out.println("pond: " + world.world.fish.size() + " koi, " + world.world.food.size()
                        + " pellets, fishing stage " + world.fishing.stage + (world.reported == null ? ""
                        : ", caught a koi of skin " + world.reported.skin + " worth " + world.reported.merit));
            } else {
                boolean hold = key.startsWith("long:");
                if (hold) key = key.substring(5);
                int code = key.matches("\\d+") ? Integer.parseInt(key) : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                View focus = outside == null ? top().findFocus() : null;
                press(outside == null ? top() : null, code, hold);
                System.out.println("key " + (hold ? "long " : "") + KeyEvent.keyCodeToString(code) + (outside != null ? " to " + outside
                        : " on " + label(focus) + ", focus " + label(top().findFocus())));
            }
            settle();
            windowFocus();
            follow(app);
        }
        follow(app);
        show();
        if (sources != null) System.out.println("vendor source " + sources.tv.current);
        View root = front.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Every window, popups and dialogs over the activity included, placed by their gravity. A
        // first frame starts the layout animations that only drawing runs; the second shows them done.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) settle();
            for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
                // Activities behind the one in front are hidden.
                if (!window.isShown() || window != root && lp.type == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION) continue;
                android.graphics.Rect frame = new android.graphics.Rect();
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

    /**
     * In pond mode vsync comes with the clock, as on a device, so the pond, which draws every frame,
     * does not hold the clock still; otherwise each frame comes at once, so that a window is shown
     * (and can take focus) as soon as it is added, as when the app recreates its screen.
     */
    private static void holdVsync() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(
                DesktopMode.current(RuntimeEnvironment.getApplication()) == 2);
    }

    private void settle() throws Exception {
        holdVsync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The app's adb threads work in real time; the main looper runs what they post meanwhile.
        for (long end = System.currentTimeMillis() + 30_000; adbd != null && System.currentTimeMillis() < end && adbWork(); ) {
            Thread.sleep(50);
            bindEnabled();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (adbd != null) bindEnabled();
        shadowOf(Looper.getMainLooper()).idle();
        // The compositor gives each video and surface view its surface.
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) surfaces(window);
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (host != null) for (String change : host.sync()) System.out.println(change);
        int now = RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class)
                .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        if (volume >= 0 && now != volume) System.out.println("volume " + now);
        volume = now;
    }

    private static boolean adbWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && thread.getName().startsWith("DaldaNo") && thread.getName().contains("Adb")) return true;
        return false;
    }

    /**
     * adbd's secure settings are the system's: what it stores reaches Settings.Secure, and the
     * services they enable are bound, as the system does.
     */
    private void bindEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : new String[] {"accessibility_enabled", "enabled_accessibility_services"})
            if (!"null".equals(adbd.setting(key))) android.provider.Settings.Secure.putString(app.getContentResolver(), key, adbd.setting(key));
        if (host == null) host = new ServiceHost(app);
        for (String change : host.sync()) System.out.println(change);
    }

    /** Window changes reach the bound accessibility services, as the system reports them. */
    private void windowChanged(String pkg, String cls) {
        for (AccessibilityService service : services()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(cls);
            service.onAccessibilityEvent(event);
        }
    }

    /** Started activities are printed; with start.follow they come to the front. */
    private void follow(Application app) throws Exception {
        holdVsync();
        boolean follow = Boolean.getBoolean("start.follow");
        if (front.get().isFinishing() && finished != front.get()) System.out.println("finishing " + front.get().getClass().getSimpleName());
        if (front.get().isFinishing()) finished = front.get();
        if (follow && front.get().isFinishing() && !front.get().isDestroyed()) {
            leave();
            front.destroy();
            settle();
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started.toUri(0));
            int request = shadowOf(app).getNextStartedActivityForResult().requestCode;
            ComponentName target = started.resolveActivity(app.getPackageManager());
            if (!follow || target == null) continue;
            leave();
            if (target.getPackageName().equals(app.getPackageName())) {
                if (front.get().isFinishing() && !front.get().isDestroyed()) front.destroy();
                else if (!front.get().isFinishing()) below.push(new Object[] {front, request});
                front = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), started).setup();
                stopped = false;
                outside = null;
                settle();
                focus();
            } else {
                outside = target.getPackageName();
            }
            windowChanged(target.getPackageName(), target.getClassName());
            settle();
        }
        // Back from a finished activity returns to the one below, with its result.
        if (follow && front.get().isDestroyed() && outside == null && !below.isEmpty()) {
            Activity done = front.get();
            Object[] was = below.pop();
            @SuppressWarnings("unchecked") ActivityController<? extends Activity> under = (ActivityController<? extends Activity>) was[0];
            front = under;
            if ((Integer) was[1] >= 0) org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, front.get(), "onActivityResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, was[1]),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, shadowOf(done).getResultCode()),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()));
            // It lost window focus when it left the front, and gets it back once shown again.
            if (front.get().getWindow().getDecorView().getViewRootImpl() != null) front.windowFocusChanged(false);
            // A recreate on resume (changed settings) needs vsync to show the new window.
            org.robolectric.shadows.ShadowChoreographer.setPaused(false);
            front.restart().resume();
            stopped = false;
            System.out.println("back to " + front.get().getClass().getSimpleName());
            settle();
            holdVsync();
            focus();
            follow(app);
        }
    }

    /** The app's activities below the one in front, each with the request code it started the next with. */
    private final java.util.ArrayDeque<Object[]> below = new java.util.ArrayDeque<>();

    /** The activity in front leaves it for another. */
    private void leave() {
        if (stopped) return;
        front.pause().stop();
        stopped = true;
    }

    /** The last popup window still showing, or null. */
    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The last dialog still showing, else a popup window showing, else the activity in front. */
    private View top() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        PopupWindow popup = popup();
        return popup != null ? popup.getContentView().getRootView() : front.get().getWindow().getDecorView();
    }

    /** The bound accessibility services, enabled through adbd's settings or start.services. */
    private List<AccessibilityService> services() {
        List<AccessibilityService> all = new java.util.ArrayList<>();
        if (host != null) for (org.robolectric.android.controller.ServiceController<? extends AccessibilityService> s : host.bound.values()) all.add(s.get());
        return all;
    }

    private void press(View root, int code, boolean hold) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // A long press: the key is held past the long-press timeout.
            if (hold && action == KeyEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            // Real event times: the app drops repeats of an event it has already seen.
            long now = android.os.SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            // Key-filtering accessibility services see the key first, as the system hands it to them.
            boolean taken = false;
            for (AccessibilityService service : services())
                taken = taken || (Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(KeyEvent.class, event));
            if (taken) System.out.println("key " + KeyEvent.keyCodeToString(code) + (action == KeyEvent.ACTION_DOWN ? " down" : " up") + " taken by a key service");
            if (taken || root == null || root.dispatchKeyEvent(event) || action == KeyEvent.ACTION_UP || direction == 0) continue;
            View focused = root.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) root.restoreDefaultFocus();
            else if (next != null) next.requestFocus(direction);
        }
    }

    private static String label(View view) {
        if (view instanceof android.widget.AdapterView) return "list item " + label(((android.widget.AdapterView<?>) view).getSelectedView());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i) instanceof TextView) return label(((ViewGroup) view).getChildAt(i));
        return view == null ? "nothing" : (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName())
                + (view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked() ? " (checked)" : "");
    }

    /** Prints the screen: the app in front, or the activity and its dialogs. */
    private void show() {
        if (outside != null) {
            System.out.println("front " + outside);
            return;
        }
        print(front.get().getWindow().getDecorView());
        if (popup() != null) print(popup().getContentView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) print(dialog.getWindow().getDecorView());
        if (top().findFocus() != null) System.out.println("focus " + label(top().findFocus()));
    }

    /** A dialog or popup in front takes window focus from the activity, which gets it back when it closes. */
    private void windowFocus() throws Exception {
        View decor = front.get().getWindow().getDecorView();
        boolean inFront = top() == decor;
        if (outside != null || stopped || decor.getViewRootImpl() == null || inFront == front.get().hasWindowFocus()) return;
        front.windowFocusChanged(inFront);
        settle();
    }

    /** The window manager gives the activity's window focus once it is shown. */
    private void focus() {
        if (front.get().getWindow().getDecorView().getViewRootImpl() != null) front.windowFocusChanged(true);
    }

    /** Selects the shown view with that text or description and presses OK on it. */
    private static boolean click(View view, String label) {
        if (!view.isShown()) return false;
        // An icon-only button (a TextView without text) goes by its description.
        if (label.equals(String.valueOf(view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() : view.getContentDescription()))) {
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
        boolean[] answered = {false};
        app.sendOrderedBroadcast(request, null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answered[0] = true;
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
        // The receiver may answer from another thread; the main looper runs meanwhile.
        for (long end = System.currentTimeMillis() + 10_000; !answered[0] && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text " + ((TextView) view).getText());
        else if (view instanceof androidx.recyclerview.widget.RecyclerView
                && ((androidx.recyclerview.widget.RecyclerView) view).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager)
            System.out.println("grid " + ((androidx.recyclerview.widget.GridLayoutManager) ((androidx.recyclerview.widget.RecyclerView) view)
                    .getLayoutManager()).getSpanCount() + " columns");
        else if (!(view instanceof ViewGroup) && !view.isFocusable() && view.getContentDescription() != null)
            System.out.println("described " + view.getContentDescription().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
