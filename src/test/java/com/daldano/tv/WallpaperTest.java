/*
 * Builds MainActivity under Robolectric and checks its backdrops: local images from the wallpapers
 * folder shown by WallpaperPlayer, the images RemoteWallpaper fetches through the Https server
 * used as a proxy, the Sky view, and the theme content provider. Tests driven by time call
 * advance. It moves the main looper's clock, waits for the component's worker to take its turn,
 * then idles the looper again so that results posted back are applied. config.json is written to
 * the app's external files directory, and tearDown closes the server and clears the HTTPS proxy
 * system properties.
 */
package com.daldano.tv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Https;
import stubs.WallpaperServer;

/** Home backdrops: local wallpapers, the remote wallpaper, the sky, and themes written through ThemeProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WallpaperTest {
    /**
     * Holds the images the server hands out and the cache folders; it is removed after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Application app;
    private File external;
    private Https https;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // External storage is marked as mounted before getExternalFilesDir is called, so that the
        // config and wallpaper folders have a home.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = app.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        if (https != null) https.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Writes a 64×36 PNG (a 16:9 shape) filled with a single colour, so that each file's picture
     * differs from the others.
     */
    private static File image(File folder, String name, int color) throws Exception {
        folder.mkdirs();
        BufferedImage picture = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) picture.setRGB(x, y, color);
        File file = new File(folder, name);
        ImageIO.write(picture, "png", file);
        return file;
    }

    private void config(String json) throws Exception {
        Files.write(new File(external, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static ActivityController<MainActivity> home() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Moves the clock on, lets a worker finish what the clock started, and applies its result. */
    private static void advance(int seconds, ExecutorService worker) throws Exception {
        // Runs every main-looper task that falls due within the given seconds, such as the minute
        // tick that hands work to the worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Waits up to 30 seconds for an empty task queued behind the work the tick submitted; this
        // relies on the worker running its tasks in order.
        worker.submit(() -> { }).get(30, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Local files are decoded in legacy graphics, which does not depend on java.io being opened to
    // Robolectric as native decoding of a file does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void localWallpapersRotateWhenTheirTimeIsUp() throws Exception {
        File folder = new File(external, "wallpapers");
        image(folder, "a.png", 0xFFFF0000);
        image(folder, "b.png", 0xFF00FF00);
        image(folder, "c.png", 0xFF0000FF);
        config("{\"wallpaper_rotation_minutes\":1}");
        WallpaperPlayer player = home().get().wallpaperPlayer;
        // The first image shown may be any of the three, so the test only checks that it is one of
        // them.
        String first = player.displayed;
        assertTrue(List.of("a.png", "b.png", "c.png").contains(first));
        assertNotNull(player.image.getDrawable());
        // The minute tick comes with Robolectric's clock; the image's age is reckoned on the wall
        // clock, which that does not move, so the time shown is set back by hand.
        advance(61, player.decoder);
        // After the first tick the image has not changed, because its age on the wall clock is
        // still under the one-minute rotation.
        assertEquals(first, player.displayed);
        // Setting changed back by 61 seconds makes the image older than the one-minute rotation,
        // so the next tick must switch to a different file.
        player.preferences.edit().putLong("changed", System.currentTimeMillis() - 61_000).commit();
        advance(61, player.decoder);
        assertNotEquals(first, player.displayed);
        assertTrue(List.of("a.png", "b.png", "c.png").contains(player.displayed));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aChosenWallpaperStays() throws Exception {
        File folder = new File(external, "wallpapers");
        image(folder, "a.png", 0xFFFF0000);
        image(folder, "b.png", 0xFF00FF00);
        config("{\"wallpaper_rotation_minutes\":1}");
        // A stored wallpaper_choice keeps b.png on screen from the start and across the rotation
        // tick.
        app.getSharedPreferences("launcher_settings", 0).edit().putString("wallpaper_choice", "b.png").commit();
        WallpaperPlayer player = home().get().wallpaperPlayer;
        assertEquals("b.png", player.displayed);
        advance(61, player.decoder);
        assertEquals("b.png", player.displayed);
    }

    @Test
    public void remotePlaylistImageReplacesTheFallback() throws Exception {
        File first = image(dir.getRoot(), "lake.png", 0xFF3366CC);
        image(dir.getRoot(), "hill.png", 0xFF33CC66);
        // The server listens on a free port and serves the playlist of two images at
        // /tv/wallpaper.
        https = new Https(0).route("/tv/wallpaper", new WallpaperServer(Arrays.asList(first, new File(dir.getRoot(), "hill.png")))).useAsProxy();
        RemoteWallpaper remote = home().get().remoteWallpaper;
        // Before any tick, the fallback picture is already shown with a drawable.
        assertTrue(remote.showingFallback);
        assertNotNull(remote.image.getDrawable());
        // The playlist comes with the first tick, its first image with the next.
        advance(121, remote.worker);
        advance(121, remote.worker);
        assertFalse(remote.showingFallback);
        // After two ticks, the displayed value is the URL of lake.png, the first file in the
        // server's list.
        assertEquals("https://api.tvwallpaper.example/tv/wallpapers/lake.png", remote.displayed);
        assertNotNull(remote.image.getDrawable());
    }

    @Test
    public void theCachedImageShowsWhenTheServerSaysUnchangedOrIsGone() throws Exception {
        String lake = "https://api.tvwallpaper.example/tv/wallpapers/lake.png";
        https = new Https(0).route("/tv/wallpaper", new WallpaperServer(List.of(image(dir.getRoot(), "lake.png", 0xFF3366CC)))).useAsProxy();
        ActivityController<MainActivity> first = home();
        RemoteWallpaper remote = first.get().remoteWallpaper;
        advance(121, remote.worker);
        advance(121, remote.worker);
        assertEquals(lake, remote.displayed);
        // The only image is asked for again with its ETag, and the server answers 304.
        advance(121, remote.worker);
        assertFalse("not modified", remote.showingFallback);
        assertEquals(lake, remote.displayed);
        first.pause().stop().destroy();
        https.close();
        https = null;
        // A new activity, with the server closed, reads the image from the cache after one tick
        // instead of falling back.
        RemoteWallpaper offline = home().get().remoteWallpaper;
        advance(121, offline.worker);
        assertFalse("offline", offline.showingFallback);
        assertEquals(lake, offline.displayed);
    }

    @Test
    public void playlistAndMoodRules() throws Exception {
        String a = "https://h.example/a.jpg", b = "https://h.example/b.jpg";
        // The body lists a, b, a. parse drops the repeat and keeps the first order, giving [a, b].
        // It rejects http URLs, and checked rejects a URL that carries user information.
        String body = "{\"wallpapers\":[{\"url\":\"" + a + "\"},{\"url\":\"" + b + "\"},{\"url\":\"" + a + "\"}]}";
        assertEquals(List.of(a, b), RemoteWallpaper.parse(body, false));
        assertThrows(IllegalArgumentException.class, () -> RemoteWallpaper.parse(body.replace("https", "http"), false));
        assertThrows(IllegalArgumentException.class, () -> RemoteWallpaper.checked("https://me@h.example/a.jpg", false));
        WallpaperCache cache = new WallpaperCache(dir.newFolder());
        cache.savePlaylist(body);
        // pick returns a playlist entry other than the current one: pick(a) is b and pick(b) is a.
        // A cache reopened on the same directory reloads the saved playlist, and pick("") returns
        // a.
        assertEquals(b, cache.pick(a));
        assertEquals(a, cache.pick(b));
        WallpaperCache again = new WallpaperCache(cache.directory);
        assertNotNull(again.playlist());
        assertEquals(a, again.pick(""));
        // Moods pick the images named for the time of day, or all when none match.
        List<File> files = List.of(new File("a.png"), new File("b.png"));
        // A mood keeps only the files named for it. If none of its names match, or the mood has no
        // entry, every file is returned.
        assertEquals(List.of(files.get(1)), Lunar.select(files, Map.of("night", Set.of("b.png")), "night"));
        assertEquals(files, Lunar.select(files, Map.of("night", Set.of("x.png")), "night"));
        assertEquals(files, Lunar.select(files, Map.of("night", Set.of("b.png")), "morning"));
    }

    @Test
    public void withoutTheServerTheFallbackStays() throws Exception {
        // With no server routed, two ticks leave the fallback picture in place and displayed
        // empty.
        RemoteWallpaper remote = home().get().remoteWallpaper;
        advance(121, remote.worker);
        advance(121, remote.worker);
        assertTrue(remote.showingFallback);
        assertEquals("", remote.displayed);
        assertNotNull(remote.image.getDrawable());
    }

    @Test
    public void withWallpaperOffTheSkyShows() throws Exception {
        // With the wallpaper off, the sky is visible, the remote image has no drawable and the
        // player's image is not attached to a parent. A remote tick still loads nothing.
        config("{\"wallpaper\":false}");
        MainActivity home = home().get();
        assertEquals(View.VISIBLE, home.sky.getVisibility());
        assertNotNull(home.sky.getBackground());
        assertNull(home.remoteWallpaper.image.getDrawable());
        assertNull(home.wallpaperPlayer.image.getParent());
        advance(121, home.remoteWallpaper.worker);
        assertNull(home.remoteWallpaper.image.getDrawable());
    }

    @Test
    public void sunriseAndSunsetFollowThePlace() {
        // London at midsummer: about 04:43 and 21:21 summer time.
        int[] london = Sky.riseAndSet(LocalDate.of(2024, 6, 21), 51.5074, -0.1278, ZoneId.of("Europe/London"));
        // The values are minutes after local midnight: 4×60+43 = 283 and 21×60+21 = 1281, each
        // allowed to be off by 3.
        assertEquals(283, london[0], 3);
        assertEquals(1281, london[1], 3);
        // No sunset at the pole in summer: the sky keeps its clock palette.
        assertNull(Sky.riseAndSet(LocalDate.of(2024, 6, 21), 89, 0, ZoneId.of("UTC")));
    }

    @Test
    public void themeWrittenThroughTheProviderChangesHomeOnResume() throws Exception {
        ActivityController<MainActivity> home = home();
        // Starts at 0.5 alpha; once sky_intensity 100 is written through the provider and the
        // activity goes through pause and resume, the alpha reaches 1.
        assertEquals(0.5f, home.get().sky.getAlpha(), 0.001f);
        Uri config = Uri.parse("content://com.daldano.tv.theme/config.json");
        // The provider's descriptor is closed by the JVM's stream, as Robolectric cannot close it natively.
        try (OutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(config, "w").getFileDescriptor())) {
            out.write("{\"sky_intensity\":100}".getBytes(StandardCharsets.UTF_8));
        }
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, home.get().sky.getAlpha(), 0.001f);
    }

    @Test
    public void readConfigOnlyForSecureSettingsHolders() throws Exception {
        config("{\"columns\":5}");
        Uri provider = Uri.parse("content://com.daldano.tv.theme");
        // read_config is refused with a SecurityException until WRITE_SECURE_SETTINGS is granted.
        // After that, config_base64 decodes to exactly the bytes of config.json.
        assertThrows(SecurityException.class, () -> app.getContentResolver().call(provider, "read_config", null, null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Bundle answer = app.getContentResolver().call(provider, "read_config", null, null);
        assertArrayEquals("{\"columns\":5}".getBytes(StandardCharsets.UTF_8),
                Base64.decode(answer.getString("config_base64"), Base64.NO_WRAP));
    }
}
