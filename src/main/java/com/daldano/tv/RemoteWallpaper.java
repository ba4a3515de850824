/*
 * Shows a downloaded wallpaper in two full-screen image views stacked just above the ambient view,
 * with a bundled image as the fallback. start bumps the generation and calls load, which runs on a
 * single worker thread. At most hourly, load refreshes the JSON playlist through fetch; otherwise
 * it moves to the next playlist URL and fetches that image with an ETag, then caches and decodes
 * it. The bitmap returns to the main thread in a WallpaperApplier tagged with the generation, so a
 * stale result is dropped. The active and closed flags, read on both threads, stop a download
 * mid-stream, and loading keeps one load in flight.
 */
package com.daldano.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remote wallpaper shown above the ambient view, with a bundled fallback image. */
public final class RemoteWallpaper {
    /**
     * Main-thread handler that receives each WallpaperApplier and the delayed tick.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued loads run one after another and never overlap while they touch
     * playlist, refreshedAt and receivedEtag.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final String endpoint = "https://api.tvwallpaper.example/tv/wallpaper";
    public final WallpaperCache cache;
    public final Resources resources;
    public final Bitmap.Config bitmapConfig;
    public final BooleanSupplier localWallpaperPresent;
    public final ImageView image;
    public final ImageView previousImage;
    public final int width;
    public final int height;
    /**
     * Percentage of black painted over each decoded image; 50 gives alpha 50 * 255 / 100 = 127.
     */
    public final int dim;
    /**
     * Time between wallpaper changes in milliseconds, two minutes.
     */
    public final long interval = 120_000L;
    public final boolean reducedMotion;
    public final boolean localTest = false;
    public boolean restored;
    /**
     * Volatile because the worker checks active and closed between requests and during every read
     * loop.
     */
    public volatile boolean active;
    public volatile boolean closed;
    /**
     * Set by load and cleared by WallpaperApplier, so a second load is ignored while one is
     * pending.
     */
    public boolean loading;
    public boolean showingFallback;
    /**
     * Incremented by start; WallpaperApplier drops any result whose captured generation differs.
     */
    public int generation;
    /**
     * elapsedRealtime when the current image was applied; 0 while the fallback is shown or nothing
     * has been shown.
     */
    public long shownAt;
    /**
     * Stays 0 until a playlist is fetched successfully, which forces a refresh on the next
     * advancing load.
     */
    public long refreshedAt;
    /**
     * Running total of bytes read by image-mode fetches only.
     */
    public int imageBytes;
    /**
     * The connection currently in use, published so other threads can see it; null between
     * requests.
     */
    public volatile HttpURLConnection connection;
    public ArrayList<String> playlist = new ArrayList<>();
    /**
     * URL currently on screen, or "" for the fallback; the next image is the playlist entry after
     * it.
     */
    public String displayed = "";
    /**
     * ETag from the last 200 response, sent as If-None-Match on the next image fetch.
     */
    public String receivedEtag = "";

    public RemoteWallpaper(Context context, FrameLayout root, Config config,
                    BooleanSupplier localWallpaperPresent) {
        resources = context.getResources();
        this.localWallpaperPresent = localWallpaperPresent;
        // Low-RAM devices decode to 16-bit RGB_565 and target at most 1280x720 instead of
        // 1920x1080, never more than the display; a 1920x1080 screen on a low-RAM device gives
        // 1280x720.
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        boolean lowRam = activities != null && activities.isLowRamDevice();
        bitmapConfig = lowRam ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        width = Math.min(lowRam ? 1280 : 1920, context.getResources().getDisplayMetrics().widthPixels);
        height = Math.min(lowRam ? 720 : 1080, context.getResources().getDisplayMetrics().heightPixels);
        dim = config.wallpaperDim;
        cache = new WallpaperCache(new File(context.getFilesDir(), "wallpapers"));
        reducedMotion = config.reducedMotion;
        previousImage = new ImageView(context);
        previousImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previousImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // previousImage goes just above the ambient view and image just above previousImage, so a
        // new image can fade in over the old one; if no ambient view is found, indexOfChild gives
        // -1 and both go to the bottom.
        int ambient = root.indexOfChild(root.findViewById(R.id.ambient));
        root.addView(previousImage, ambient + 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(image, root.indexOfChild(previousImage) + 1,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // With wallpaper turned off nothing is shown or fetched, so the sky stays in view.
        closed = !config.wallpaperEnabled;
        // Showing the fallback at once keeps the screen from being empty before start loads
        // anything.
        if (!closed) showFallback();
    }

    /**
     * Parses the URL and then requires at most 2048 characters, a host, no user info, no fragment
     * and the https scheme; http is allowed only with localTest set and host 127.0.0.1. A
     * malformed string fails in the URI constructor, any other rejection is an
     * IllegalArgumentException.
     */
    public static URI checked(String value, boolean localTest) throws URISyntaxException {
        URI uri = new URI(value);
        if (value.length() > 2048 || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getFragment() != null || (!"https".equals(uri.getScheme())
                && (!localTest || !"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost()))))
            throw new IllegalArgumentException("HTTPS wallpaper required");
        return uri;
    }

    /**
     * Reads the "wallpapers" array and keeps each "url" in order, dropping repeats so [a, b, a]
     * becomes [a, b]. More than 100 entries, a missing key or one invalid URL rejects the whole
     * list, and the JSON library's checked exceptions are rethrown unchanged.
     */
    public static ArrayList<String> parse(String body, boolean localTest) {
        try {
            JSONArray remote = new JSONObject(body).getJSONArray("wallpapers");
            if (remote.length() > 100) throw new IllegalArgumentException("Too many wallpapers");
            var out = new ArrayList<String>();
            for (int i = 0; i < remote.length(); i++) {
                String url = remote.getJSONObject(i).getString("url");
                checked(url, localTest);
                if (!out.contains(url)) out.add(url);
            }
            return out;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final Bitmap decode(byte[] data) {
        // Data over 8 MiB, data whose header cannot be read, and sizes outside 1 to 16384 pixels
        // on a side all give null.
        if (data.length > 8 * 1024 * 1024) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels; unreadable data leaves
        // the sizes below 1, which is rejected next.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 16_384 || bounds.outHeight > 16_384) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until both sides are at most twice the target; for a 7680x4320
        // image and a 1920x1080 target, 1 is too large (7680 > 3840), but 2 gives 3840x2160, which
        // passes.
        while (bounds.outWidth / options.inSampleSize > width * 2
                || bounds.outHeight / options.inSampleSize > height * 2)
            options.inSampleSize *= 2;
        options.inPreferredConfig = bitmapConfig;
        // A bitmap must be mutable for the Canvas that paints the dim layer, so mutability is
        // requested only when dimming.
        options.inMutable = dim > 0;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;
        // Scales to fit inside width by height and never enlarges: 3840x2160 into 1920x1080 gives
        // fit 0.5, while a 1000x500 image gives min(1.92, 2.16), capped to 1, so it is unchanged.
        float fit = Math.min(width / (float) bitmap.getWidth(),
                height / (float) bitmap.getHeight());
        fit = Math.min(1f, fit);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * fit)),
                Math.max(1, Math.round(bitmap.getHeight() * fit)), true);
        // createScaledBitmap returns the same bitmap when the size does not change, so only a
        // separate source is recycled.
        if (scaled != bitmap) bitmap.recycle();
        // The dim layer is painted into the pixels themselves, so it stays with the bitmap
        // wherever it is shown.
        if (dim > 0) new Canvas(scaled).drawColor(Color.argb(dim * 255 / 100, 0, 0, 0));
        // Full-color results are copied into an immutable HARDWARE bitmap and the software copy is
        // recycled; if that copy fails, or the config is RGB_565, the software bitmap is returned.
        if (options.inPreferredConfig == Bitmap.Config.ARGB_8888) {
            Bitmap hardware = scaled.copy(Bitmap.Config.HARDWARE, false);
            if (hardware != null) {
                scaled.recycle();
                return hardware;
            }
        }
        return scaled;
    }

    /**
     * The limit also selects the mode: exactly 8 MiB means an image request, anything else the
     * JSON playlist. Returns null only for a 304 on a request sent with an ETag.
     */
    public final byte[] fetch(int limit, String value, String etag) {
        try {
            // The starting URL goes through the same check as every redirect target.
            URI uri = checked(value, localTest);
            // Up to five responses may redirect; the sixth request is never made.
            for (int redirects = 0; redirects < 5; redirects++) {
                // Each request first checks that the wallpaper is still active and not closed.
                if (!active || closed) throw new InterruptedIOException("Home is hidden");
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                this.connection = connection;
                // Redirects are followed by hand so that each Location is resolved and checked
                // before it is requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10_000);
                connection.setRequestProperty("User-Agent", "DaldaNo-Wallpaper/1");
                // Identity encoding makes Content-Length equal to the bytes read, which the length
                // checks below rely on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                connection.setRequestProperty("Accept", limit == 8 * 1024 * 1024
                        ? "image/jpeg,image/png,image/webp" : "application/json");
                try {
                    int status = connection.getResponseCode();
                    // A 304 is accepted only when an ETag was sent; otherwise it falls into the
                    // redirect range and needs a Location header.
                    if (status == 304 && !etag.isEmpty()) return null;
                    if (status >= 300 && status < 400) {
                        // A relative Location is resolved against the current URI, so "/img/a.jpg"
                        // keeps the current scheme and host.
                        uri = checked(uri.resolve(connection.getHeaderField("Location")).toString(), localTest);
                        continue;
                    }
                    // Anything but 200 is refused, as is a declared length over the limit; an
                    // unknown length (-1) passes here and is bounded while reading.
                    if (status != 200 || connection.getContentLengthLong() > limit)
                        throw new IllegalArgumentException("Wallpaper response refused");
                    // The ETag is recorded for every 200, playlist responses included.
                    receivedEtag = connection.getHeaderField("ETag");
                    if (receivedEtag == null) receivedEtag = "";
                    try (var input = connection.getInputStream();
                         var output = new ByteArrayOutputStream()) {
                        var buffer = new byte[8192];
                        // Each read asks for no more than the room left under the limit; with a 1
                        // MiB limit and 1,040,000 bytes read, the next read asks for 8,576.
                        for (int count; output.size() < limit
                                && (count = input.read(buffer, 0, Math.min(buffer.length,
                                limit - output.size()))) != -1; ) {
                            if (limit == 8 * 1024 * 1024) imageBytes += count;
                            if (!active || closed)
                                throw new InterruptedIOException("Home is hidden");
                            output.write(buffer, 0, count);
                        }
                        // Filling the limit exactly is refused unless the server declared exactly
                        // that length; an undeclared 9 MiB image stops at 8 MiB and is rejected
                        // here.
                        if (output.size() == limit
                                && connection.getContentLengthLong() != limit)
                            throw new IllegalArgumentException("Wallpaper too large");
                        // With a declared length, a short body means the transfer was cut off.
                        if (connection.getContentLengthLong() >= 0
                                && output.size() != connection.getContentLengthLong())
                            throw new IOException("Incomplete wallpaper");
                        return output.toByteArray();
                    }
                } finally {
                    // Disconnects on every path, including redirects, 304 and exceptions, and
                    // clears the shared field.
                    connection.disconnect();
                    this.connection = null;
                }
            }
            throw new IllegalArgumentException("Too many redirects");
        } catch (Throwable error) {
            // Every failure, checked or not, is rethrown unchanged, so callers can still catch
            // Exception.
            throw sneakyThrow(error);
        }
    }

    /**
     * Posted by WallpaperApplier after each image; it advances to the next wallpaper.
     */
    public final Runnable tick = () -> load(true);

    /**
     * Ends any running fade, leaving the current image fully opaque and releasing the previous
     * one.
     */
    public final void finishTransition() {
        image.animate().cancel();
        image.setAlpha(1f);
        previousImage.setImageDrawable(null);
    }

    public final void load(boolean advance) {
        // At most one load is pending; repeated calls while loading are ignored.
        if (!active || closed || loading) return;
        loading = true;
        // Generation and displayed URL are captured at request time, so the worker and the applier
        // judge the result against the state that requested it.
        int requested = generation;
        String displayedUrl = displayed;
        worker.execute(() -> {
            String url = null;
            Bitmap bitmap = null;
            // Picks the entry after the displayed one, wrapping: with 3 entries and the last one
            // shown, (2 + 1 + 3) % 3 = 0; a URL not in the list gives index -1 and so entry 0.
            if (advance && !playlist.isEmpty()) {
                int current = playlist.indexOf(displayedUrl);
                url = playlist.get((current + 1 + playlist.size()) % playlist.size());
            }
            try {
                // Refreshes when advancing and the list is empty, was never fetched, or was
                // fetched an hour or more ago. With advance false neither branch runs, so a null
                // bitmap is posted and the applier shows the fallback.
                boolean refreshPlaylist = advance && (playlist.isEmpty()
                        || refreshedAt == 0 || SystemClock.elapsedRealtime() - refreshedAt >= 3_600_000L);
                if (refreshPlaylist) {
                    String list = cache.playlist();
                    byte[] remote;
                    try {
                        // Playlist responses are capped at 1 MiB and sent without an ETag, so they
                        // are never conditional.
                        remote = fetch(1024 * 1024, endpoint, "");
                    } catch (Exception offline) {
                        // Offline or refused: no fresh list, so the cached one is used below.
                        remote = null;
                    }
                    // Without a fresh list and with no URL from the current playlist, a URL is
                    // picked from the cached playlist text, and its image is used only if it is
                    // cached.
                    if (remote == null && url == null) {
                        url = cache.pick(list == null ? "" : list);
                        if (cache.url(url)) bitmap = decode(cache.read(url));
                    } else if (remote != null) {
                        // A fresh list replaces the playlist and is saved; refreshedAt is set only
                        // on this path.
                        playlist = parse(new String(remote, StandardCharsets.UTF_8), localTest);
                        cache.savePlaylist(new String(remote, StandardCharsets.UTF_8));
                        refreshedAt = SystemClock.elapsedRealtime();
                        url = cache.pick(displayedUrl);
                    }
                    // On a refresh the image comes only from the cache and is never downloaded.
                    byte[] cachedImage = cache.read(url);
                    if (cachedImage != null) bitmap = decode(cachedImage);
                } else if (url != null) {
                    // A null result is a 304, so the cached copy of the same URL is decoded
                    // instead.
                    byte[] remote = fetch(8 * 1024 * 1024, url, receivedEtag);
                    if (remote != null) {
                        // The downloaded bytes are cached before decoding, whether or not they
                        // decode.
                        cache.save(url, remote);
                        bitmap = decode(remote);
                    } else {
                        byte[] cachedImage = cache.read(url);
                        if (cachedImage != null) bitmap = decode(cachedImage);
                    }
                }
            } catch (Exception error) {
                // Any failure drops the URL; with no bitmap the applier then shows the fallback.
                url = null;
            }
            // A result is always posted, which is also what clears loading on the main thread.
            main.post(new WallpaperApplier(this, requested, bitmap, bitmap == null, url));
        });
    }

    public final void showFallback() {
        // Marks the fallback first, so a fade that is still finishing leaves the fallback alone.
        showingFallback = true;
        finishTransition();
        // With a local wallpaper present, the remote view is cleared instead of covering it.
        if (localWallpaperPresent.getAsBoolean()) {
            image.setImageDrawable(null);
            return;
        }
        try {
            // The bundled image is read with the same 8 MiB cap and decoded like a remote one, so
            // it is scaled and dimmed too.
            Bitmap bitmap = decode(TvCloud.read(resources.openRawResource(
                    R.raw.wallpaper_default), 8 * 1024 * 1024));
            if (bitmap != null) image.setImageBitmap(bitmap);
        } catch (IOException error) {
            Log.e("DaldaNo.Wallpaper", "Bundled wallpaper unavailable", error);
        }
    }

    public final void start() {
        // A closed or already-active wallpaper is not restarted.
        if (closed || active) return;
        if (image.getDrawable() == null) showFallback();
        if (endpoint.isEmpty()) return;
        active = true;
        // Bumping the generation makes any result still in flight from an earlier start stale.
        generation++;
        // Advances only when the current image has been up for the full interval; shown 30 seconds
        // ago gives load(false), never shown (shownAt 0) also gives load(false).
        load(shownAt != 0 && SystemClock.elapsedRealtime() - shownAt >= interval);
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast never fails and the original throwable propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }
}
