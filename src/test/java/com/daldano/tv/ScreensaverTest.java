/*
 * Checks the aerial screensaver and the clock screensaver against a local HTTPS server set as the
 * JVM's https proxy, so requests to the film addresses reach an AerialHost that serves two files
 * of seeded random bytes. The Range header of every request is recorded in ranges, so tests can
 * see whether a download started fresh or resumed. The tests cover the idle countdown that opens
 * the screensaver from home, downloads into the aerial-cache folder, playback and skipping a film
 * that fails, the five-film cap, resuming a partial download from its stored ETag and length,
 * clearing the cache from settings, and the clock activity.
 */
package com.daldano.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextClock;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.AerialHost;
import stubs.Https;

/** Screensavers: the idle aerial screensaver, its video cache and the clock screensaver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ScreensaverTest {
    /**
     * Addresses the screensaver requests; the /aerials/ route on the proxy answers them locally.
     */
    static final String COAST = "https://sylvan.apple.com/aerials/coastline.mov";
    static final String MOUNTAINS = "https://sylvan.apple.com/aerials/mountains.mov";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Range header of each request in the order they arrive, null when a request sent none.
     */
    private final List<String> ranges = new ArrayList<>();
    private Https front;
    private File coast;
    private File mountains;

    @Before
    public void host() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Films of 150,000 and 90,000 bytes go to a fresh temp folder for each test.
        File films = Files.createTempDirectory("films").toFile();
        coast = film(films, "coastline.mov", 150_000);
        mountains = film(films, "mountains.mov", 90_000);
        AerialHost host = new AerialHost(coast, mountains);
        // Port 0 lets the system pick a free port; useAsProxy sets the https proxy properties that
        // stop clears again.
        front = new Https(0).route("/aerials/", exchange -> {
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            host.handle(exchange);
        }).useAsProxy();
    }

    @After
    public void stop() {
        front.close();
        // The proxy properties belong to the whole JVM, so leaving them set would send later
        // tests' connections to a closed server.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static File film(File dir, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding Random with the size writes the same bytes on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void key(View window, int code) {
        // A down and then an up event, so handlers acting on either one see a whole press.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idleHomeOpensTheAerialScreensaverWithItsFrame() {
        FakeApps.install(app, "com.example.alpha");
        // Home is built, resumed and given window focus with one app installed.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        idle(Duration.ofSeconds(90));
        // A key restarts the two-minute countdown.
        key(home.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        // 90 s after the key is still under two minutes; 31 s more, 121 s since the key, starts
        // the screensaver.
        idle(Duration.ofSeconds(90));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(Duration.ofSeconds(31));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AerialScreensaverActivity.class.getName(), started.getComponent().getClassName());
        // The test expects a frame left in the static entryFrame once the start is requested.
        assertNotNull(AerialScreensaverActivity.entryFrame);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOpenMenuKeepsTheScreensaverAway() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        home.findViewById(R.id.btnSettings).performLongClick();
        idle(Duration.ofSeconds(1));
        assertTrue(home.openPopup.isShowing());
        // With the settings popup showing, openScreensaver starts nothing and leaves
        // screensaverOpening false.
        home.openScreensaver();
        idle(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(home.screensaverOpening);
    }

    @Test
    public void aerialScreensaverDownloadsBothFilmsPlaysOneAndAKeyClosesIt() throws Exception {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each prepared source is recorded and reports 60 s of media with a 100 ms prepare
            // delay, then starts rendering 1 ms into playback.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60_000, 100);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        AerialScreensaverActivity saver = Robolectric.buildActivity(AerialScreensaverActivity.class).setup().get();
        File cache = new File(app.getFilesDir(), "aerial-cache");
        // Polls for up to 20 s of real time, also advancing the looper, because the downloads
        // progress in real time rather than on the looper's clock.
        for (long end = System.currentTimeMillis() + 20_000; cached(cache).length < 2; ) {
            if (System.currentTimeMillis() > end) fail("films not cached: " + Arrays.toString(cache.list()));
            Thread.sleep(100);
            idle(Duration.ofMillis(100));
        }
        // Both films came from fresh requests with no Range header.
        assertEquals(Arrays.asList(null, null), ranges);
        // The display hands the video view its surface.
        saver.player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        idle(Duration.ofSeconds(2));
        // Only one film is prepared, and its source is one of the cached files, not a network
        // address.
        assertEquals(1, played.size());
        assertTrue(Arrays.stream(cached(cache)).anyMatch(f -> DataSource.toDataSource(f.getAbsolutePath()).equals(played.get(0))));
        assertTrue(saver.player.player.isPlaying());
        // Once the video renders, the fallback is hidden and the info is shown; its content
        // description ends with the first caption cue's English text on its own line.
        assertEquals(View.GONE, saver.player.fallback.getVisibility());
        assertEquals(View.VISIBLE, saver.info.getVisibility());
        String label = saver.player.currentFilm.captions.cues.get(0).english;
        assertTrue(String.valueOf(saver.info.getContentDescription()).endsWith("\n" + label));
        key(saver.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        // The key does not finish the activity at once; it is finishing within 1.1 s.
        assertFalse(saver.isFinishing());
        idle(Duration.ofMillis(1100));
        assertTrue(saver.isFinishing());
    }

    @Test
    public void aFilmThatFailsIsSkippedForTheOther() throws Exception {
        AerialCache cache = new AerialCache(new File(app.getFilesDir(), "aerial-cache"));
        cache.directory.mkdirs();
        // Both films are copied straight into the cache under the names cache.file gives their
        // addresses, so nothing is downloaded.
        Files.copy(coast.toPath(), cache.file(COAST, ".mov").toPath());
        Files.copy(mountains.toPath(), cache.file(MOUNTAINS, ".mov").toPath());
        DataSource broken = DataSource.toDataSource(cache.file(COAST, ".mov").getAbsolutePath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60_000, 100);
            // The coastline file reports an error 1 ms into playback; the other starts rendering.
            if (source.equals(broken)) info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            else info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // The other film played last, so the coastline comes first.
        AerialPlayer.lastPlayedUrl = MOUNTAINS;
        AerialScreensaverActivity saver = Robolectric.buildActivity(AerialScreensaverActivity.class).setup().get();
        saver.player.onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        idle(Duration.ofSeconds(1));
        // One second in, the failed film is marked bad and the fallback shows; four seconds later
        // the mountains film plays and the fallback is gone.
        assertEquals(View.VISIBLE, saver.player.fallback.getVisibility());
        assertEquals(COAST, saver.player.badFilms.iterator().next().url);
        idle(Duration.ofSeconds(4));
        assertEquals(MOUNTAINS, saver.player.currentFilm.url);
        assertTrue(saver.player.player.isPlaying());
        assertEquals(View.GONE, saver.player.fallback.getVisibility());
    }

    @Test
    public void theCacheHoldsAtMostFiveFilms() throws Exception {
        AerialCache cache = new AerialCache(new File(app.getFilesDir(), "aerial-cache"));
        cache.directory.mkdirs();
        // Four finished films and one .part file: the coastline download becomes the fifth film
        // and comes back whole, and after it the mountains download returns null.
        for (int i = 0; i < 4; i++) Files.write(new File(cache.directory, i + ".mov").toPath(), new byte[1]);
        // A partial download is no film yet.
        Files.write(new File(cache.directory, "4.part").toPath(), new byte[1]);
        assertEquals(coast.length(), cache.download(COAST, new AtomicBoolean()).length());
        assertNull(cache.download(MOUNTAINS, new AtomicBoolean()));
    }

    private static File[] cached(File cache) {
        // listFiles returns null when the folder is missing; the empty array keeps the caller's
        // length check working.
        File[] films = cache.listFiles((dir, name) -> name.endsWith(".mov"));
        return films == null ? new File[0] : films;
    }

    /** A partial film with its stored ETag and length, as an interrupted download leaves it. */
    private AerialCache partial(int length, String etag, long total) throws IOException {
        AerialCache cache = new AerialCache(new File(app.getFilesDir(), "aerial-cache"));
        cache.directory.mkdirs();
        // The .part file holds the first length bytes of the coastline film, and the .etag file
        // stores the ETag and the full length on two lines.
        Files.write(cache.file(COAST, ".part").toPath(), Arrays.copyOf(Files.readAllBytes(coast.toPath()), length));
        Files.write(cache.file(COAST, ".etag").toPath(), (etag + "\n" + total).getBytes(StandardCharsets.UTF_8));
        return cache;
    }

    private String etag() throws IOException {
        // Reads the coastline film's current ETag from the host's response headers, through the
        // proxy.
        return new URL(COAST).openConnection().getHeaderField("ETag");
    }

    @Test
    public void anInterruptedDownloadResumesWithA206() throws Exception {
        // A 40,000-byte part with the current ETag and length; ranges is cleared so only the
        // resuming request is recorded.
        AerialCache cache = partial(40_000, etag(), coast.length());
        ranges.clear();
        File film = cache.download(COAST, new AtomicBoolean());
        // The request asks for byte 40000 onward, the joined file equals the whole film, and both
        // side files are gone afterwards.
        assertEquals(Arrays.asList("bytes=40000-"), ranges);
        assertArrayEquals(Files.readAllBytes(coast.toPath()), Files.readAllBytes(film.toPath()));
        assertFalse(cache.file(COAST, ".part").exists());
        assertFalse(cache.file(COAST, ".etag").exists());
    }

    @Test
    public void aChangedFilmIsDownloadedAfreshAndA416DropsThePart() throws Exception {
        AerialCache cache = partial(40_000, "\"older\"", coast.length());
        File film = cache.download(COAST, new AtomicBoolean());
        // The host sends the whole new film, as If-Range named another ETag.
        assertArrayEquals(Files.readAllBytes(coast.toPath()), Files.readAllBytes(film.toPath()));
        film.delete();
        // A part longer than the film: the host answers 416 and the part goes.
        Files.write(coast.toPath(), Arrays.copyOf(Files.readAllBytes(coast.toPath()), 30_000));
        cache = partial(30_000, etag(), 60_000);
        Files.write(cache.file(COAST, ".part").toPath(), new byte[35_000]);
        try {
            cache.download(COAST, new AtomicBoolean());
            fail("a 416 must fail the download");
        } catch (IOException expected) {
            assertFalse(cache.file(COAST, ".part").exists());
            assertFalse(cache.file(COAST, ".etag").exists());
        }
        assertEquals(30_000, cache.download(COAST, new AtomicBoolean()).length());
    }

    @Test
    public void clearingTheCacheEmptiesItAndSaysSo() throws Exception {
        File cache = new File(app.getFilesDir(), "aerial-cache");
        cache.mkdirs();
        Files.write(new File(cache, "a.mov").toPath(), new byte[10]);
        Files.write(new File(cache, "b.part").toPath(), new byte[10]);
        LauncherSettingsActivity settings = Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
        View clear = settings.findViewById(R.id.clearScreensaverCacheChoice);
        // Clearing disables the row while it works and enables it again when done.
        clear.performClick();
        assertFalse(clear.isEnabled());
        waitEnabled(clear);
        assertEquals(0, cache.list().length);
        assertEquals(settings.getString(R.string.screensaver_cache_cleared), ShadowToast.getTextOfLatestToast());
        // A folder inside cannot be deleted this way: the clear fails and says so.
        new File(cache, "odd/inner").mkdirs();
        clear.performClick();
        waitEnabled(clear);
        assertEquals(settings.getString(R.string.screensaver_cache_clear_failed), ShadowToast.getTextOfLatestToast());
    }

    private static void waitEnabled(View view) throws InterruptedException {
        // Sleeps 20 ms and idles the looper 10 ms per round for at most 10 s of real time, then
        // fails if the view is still disabled.
        for (long end = System.currentTimeMillis() + 10_000; !view.isEnabled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle(Duration.ofMillis(10));
        }
        assertTrue(view.isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clockActivityShowsAClockAndAKeyLeavesIt() {
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        idle(Duration.ofSeconds(2));
        View content = clock.findViewById(R.id.dreamContent);
        // After two seconds the content is fully opaque.
        assertEquals(1f, content.getAlpha(), 0.01f);
        TextClock time = (TextClock) ((android.view.ViewGroup) content).getChildAt(0);
        // The first child is a TextClock whose text starts with hours and minutes, as in 9:05 or
        // 21:05, with anything after.
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d{1,2}:\\d{2}.*"));
        // Back finishes the activity at once, without idling the looper.
        key(clock.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        assertTrue(clock.isFinishing());
    }
}
