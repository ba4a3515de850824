/*
 * Loads a catalogue of aerial films from a bundled JSON asset and plays downloaded copies silently
 * on a TextureView placed beneath the root's other children. The fallback image stays up until a
 * film's first frame renders. play picks the next film from a shuffled round of cached films that
 * have not failed, and sets MediaPlayer callbacks that fade the image out, feed positions and
 * captions to the listener, and move on to the next film when one ends. failed, a 30 second
 * timeout and handler-posted retries recover from errors. warmCache downloads films on one
 * background thread and starts playback when a download lands. The active and closed flags and the
 * cancelled token gate these paths, and pause clears them and stops the work.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Plays cached aerial videos behind the screensaver image, showing the image whenever no video is playing. */
public final class AerialPlayer implements TextureView.SurfaceTextureListener {
    private static final int CACHE_LIMIT = 5;
    /**
     * In failed, the first two failures in a row retry after NEXT_DELAY_MS, and the third and
     * later wait RETRY_MS. For example, failures goes 0→1 (2 s), 1→2 (2 s), 2→3 (60 s). The count
     * goes back to zero when a frame renders.
     */
    private static final int MAX_FAILURES = 3;
    /**
     * ++downloadFailures < 3 allows at most two delayed warm retries after download errors, and
     * nothing in this class resets the counter.
     */
    private static final int MAX_WARM_FAILURES = 3;
    private static final long RETRY_MS = 60_000;
    private static final long NEXT_DELAY_MS = 2_000;
    /**
     * reportProgress posts itself every 250 ms until the position passes CAPTION_TIMEOUT_MS, which
     * gives about 32 reports per film.
     */
    private static final long CAPTION_REPORT_MS = 250;
    /**
     * Also serves as the delay before the info panel's hide runnable runs on the first film.
     */
    private static final long CAPTION_TIMEOUT_MS = 8000;
    private static final long CROSSFADE_MS = 900;

    public interface Listener {
        /** The playing film reached this position. */
        void onPosition(int positionMs);
    }

    /**
     * Has no equals override, so badFilms and round.remove match the exact instances held in
     * videos.
     */
    public static final class Film {
        public Film(String url, AerialCaptions captions) { this.url = url; this.captions = captions; }
        public final String url;
        public final AerialCaptions captions;
    }

    public final FrameLayout root;
    public final View fallback;
    public final TextureView video;
    public final AerialCache cache;
    /**
     * videos is the full catalogue, filled and shuffled once in the constructor. round is the
     * queue of films left in the current pass.
     */
    public final ArrayList<Film> videos = new ArrayList<>();
    public final ArrayList<Film> round = new ArrayList<>();
    /**
     * A single thread, so downloads run one after another.
     */
    public final ExecutorService downloads = Executors.newSingleThreadExecutor();
    public final Handler handler;
    public Surface surface;
    public MediaPlayer player;
    public Listener listener;
    /**
     * Each warmCache loop captures the instance current when it starts. warmCache returns at once
     * while the token is true, and its finally block compares the captured token with the field to
     * see whether it was replaced.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(true);
    public boolean active;
    public boolean closed;
    public boolean downloading;
    public boolean prepared;
    /**
     * Counts consecutive playback failures and sets the delay chosen in failed.
     */
    public int failures;
    public int downloadFailures;
    public int videoWidth;
    public int videoHeight;
    public Film currentFilm;
    /**
     * Held as fields so removeCallbacks can cancel exactly these posted instances. timeout reads
     * player when it fires, not when it is posted.
     */
    public final Runnable retry = () -> play();
    public final Runnable downloadRetry = () -> warmCache();
    public final Runnable timeout = () -> failed(player);
    public final Runnable progress = () -> reportProgress();
    public final HashSet<Film> badFilms = new HashSet<>();
    /**
     * Static, so it outlives one instance and keeps a new round from opening with the film that
     * just played.
     */
    public static String lastPlayedUrl;
    public AerialPlayer(Context context, FrameLayout root, ImageView fallback) {
        handler = new Handler(Looper.getMainLooper());
        cache = new AerialCache(new File(context.getFilesDir(), "aerial-cache"));
        this.root = root;
        this.fallback = fallback;
        video = new TextureView(context);
        video.setFocusable(false);
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        video.setSurfaceTextureListener(this);
        // Index 0 puts the video under every existing child, the fallback image included.
        root.addView(
                video,
                0,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        // Gathers all the bytes before decoding them as UTF-8, so a multi-byte character is never
        // split across a buffer boundary.
        try (InputStream input = context.getAssets().open("aerials.json")) {
            var output = new ByteArrayOutputStream();
            var buffer = new byte[4096];
            for (var read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
            }
            var catalog = new JSONObject(output.toString("UTF-8"));
            var entries = catalog.getJSONArray("videos");
            for (var i = 0; i < entries.length(); i += 1) {
                var entry = entries.getJSONObject(i);
                var url = entry.getString("url");
                var uri = Uri.parse(url);
                // Skips entries that are not https on that one host or that carry user info, and
                // they never reach videos.
                if (!"https".equals(uri.getScheme())
                        || !"sylvan.apple.com".equals(uri.getHost())
                        || uri.getUserInfo() != null) {
                    continue;
                }
                ArrayList<AerialCaptions.Cue> cues = new ArrayList<>();
                var captionList = entry.optJSONArray("captions");
                if (captionList != null) {
                    for (var c = 0; c < captionList.length(); c += 1) {
                        var cue = captionList.optJSONArray(c);
                        // A cue needs a non-negative integer as its first element. Missing second
                        // and third elements become empty strings.
                        if (cue != null && cue.optInt(0, -1) >= 0) {
                            cues.add(
                                    new AerialCaptions.Cue(
                                            cue.getInt(0),
                                            cue.optString(1, ""),
                                            cue.optString(2, "")));
                        }
                    }
                }
                videos.add(new Film(url, new AerialCaptions(entry.optString("label", ""), cues)));
            }
            Collections.shuffle(videos);
        } catch (Exception exception) {
            Log.w("DaldaNo.Aerial", "Catalogue unavailable; using screensaver image", exception);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture textureSurface, int width, int height) {
        // play needs this Surface, so a play attempt made before the texture exists returns early.
        // This callback starts playback once the texture is ready, if the player is active.
        surface = new Surface(textureSurface);
        if (active) {
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture textureSurface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture textureSurface) {
        // The player is released before the Surface it draws into. Returning true lets the
        // TextureView release the SurfaceTexture itself.
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (active) {
            showFallback();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture textureSurface) {}

    public void pause() {
        active = false;
        // The running download loop sees the token at its next check. Disconnecting the open
        // connection breaks a blocking read so the loop can get there.
        cancelled.set(true);
        HttpURLConnection connection = cache.connection;
        if (connection != null) {
            connection.disconnect();
        }
        handler.removeCallbacks(downloadRetry);
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(retry);
        handler.removeCallbacks(progress);
        // A prepared player is only paused. An unprepared one, or one whose pause throws, is
        // released.
        if (player != null && prepared) {
            try {
                player.pause();
            } catch (IllegalStateException ignored) {
                release();
            }
        } else {
            release();
        }
    }

    public void play() {
        // Does nothing unless active, not closed, with a valid surface and a non-empty catalogue.
        if (!active || closed || surface == null || !surface.isValid() || videos.isEmpty()) return;
        release();
        // Shows the image first so it covers the gap while the new player prepares.
        showFallback();
        // Drops films that have left the cache or failed since the round was built.
        round.removeIf(item -> cache.cached(item.url) == null || badFilms.contains(item));
        if (round.isEmpty()) {
            // Refills from the cached, non-bad films. With A, B and C cached and A played last, a
            // shuffle of A, C, B becomes C, A, B. A single film can still repeat.
            for (var item : videos) if (cache.cached(item.url) != null && !badFilms.contains(item)) round.add(item);
            Collections.shuffle(round);
            if (round.size() > 1 && round.get(0).url.equals(lastPlayedUrl)) Collections.swap(round, 0, 1);
        }
        var item = round.isEmpty() ? null : round.remove(0);
        if (item != null) lastPlayedUrl = item.url;
        currentFilm = item;
        if (item == null) return;
        var file = cache.cached(item.url);
        if (file == null) return;
        // Each callback checks player == mediaPlayer, so events from a released player are
        // ignored.
        player = new MediaPlayer();
        try {
            player.setSurface(surface);
            player.setVolume(0, 0);
            player.setOnVideoSizeChangedListener(
                    (mediaPlayer, width, height) -> {
                        if (player != mediaPlayer) return;
                        videoWidth = width;
                        videoHeight = height;
                        var areaWidth = root.getWidth();
                        var areaHeight = root.getHeight();
                        if (areaWidth == 0 || areaHeight == 0 || videoWidth == 0 || videoHeight == 0) {
                            return;
                        }
                        // Scale so the video covers the whole area, centred.
                        var scale =
                                Math.max(areaWidth / (float) videoWidth, areaHeight / (float) videoHeight);
                        video.setLayoutParams(
                                new FrameLayout.LayoutParams(
                                        Math.round(videoWidth * scale),
                                        Math.round(videoHeight * scale),
                                        Gravity.CENTER));
                    });
            player.setOnPreparedListener(
                    mediaPlayer -> {
                        // Starts only if still active. A pause during preparation leaves the
                        // player idle.
                        if (player == mediaPlayer && active) {
                            prepared = true;
                            mediaPlayer.start();
                        }
                    });
            player.setOnInfoListener(
                    (mediaPlayer, code, extra) -> {
                        // The first rendered frame ends the timeout and resets the failure count.
                        if (player == mediaPlayer && active && code == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            handler.removeCallbacks(timeout);
                            failures = 0;
                            var activeListener = listener;
                            if (activeListener != null) {
                                var captions = currentFilm.captions;
                                var position = mediaPlayer.getCurrentPosition();
                                // The listener must be a ScreensaverInfo or this cast throws.
                                var info = (ScreensaverInfo) activeListener;
                                info.captions = captions;
                                // Only the first film fades the info panel in and schedules its
                                // hide. Later films only update captions and position.
                                if (info.shownOnce) {
                                    info.onPosition(position);
                                } else {
                                    info.shownOnce = true;
                                    info.setVisibility(View.VISIBLE);
                                    info.onPosition(position);
                                    info.tick.run();
                                    if (ValueAnimator.areAnimatorsEnabled()) {
                                        info.setAlpha(0);
                                        info.animate().alpha(1).setDuration(600).start();
                                    }
                                    info.postDelayed(info.hide, CAPTION_TIMEOUT_MS);
                                }
                            }
                            reportProgress();
                            if (ValueAnimator.areAnimatorsEnabled()) {
                                // The end action hides the image only when the fade finishes
                                // normally.
                                fallback.animate().alpha(0).setDuration(CROSSFADE_MS)
                                        .withEndAction(() -> fallback.setVisibility(View.GONE)).start();
                            } else {
                                fallback.setVisibility(View.GONE);
                            }
                            Log.i("DaldaNo.Aerial", "Screensaver video rendering");
                        } else if (player == mediaPlayer && code == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            handler.removeCallbacks(timeout);
                            handler.postDelayed(timeout, 30_000);
                        } else if (player == mediaPlayer && code == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            handler.removeCallbacks(timeout);
                        }
                        return false;
                    });
            player.setOnCompletionListener(
                    mediaPlayer -> {
                        // A finished film leads straight to the next one.
                        if (player == mediaPlayer) play();
                    });
            player.setOnErrorListener(
                    (mediaPlayer, what, extra) -> {
                        failed(mediaPlayer);
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    });
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
            // Gives preparation and the first frame 30 seconds before timeout calls failed.
            handler.postDelayed(timeout, 30_000);
        } catch (Exception exception) {
            failed(player);
        }
    }

    /**
     * Cancels timeout, retry and progress but leaves downloadRetry scheduled.
     */
    public void release() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(retry);
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void reportProgress() {
        handler.removeCallbacks(progress);
        // The loop stops when playback stops or the listener is removed, and stops rescheduling
        // after the first 8 seconds.
        if (!active || !prepared || player == null || listener == null) return;
        var position = player.getCurrentPosition();
        listener.onPosition(position);
        if (position < CAPTION_TIMEOUT_MS) {
            handler.postDelayed(progress, CAPTION_REPORT_MS);
        }
    }

    public void failed(MediaPlayer playing) {
        // Ignores null and stale players, so a late timeout or error from a released player
        // changes nothing.
        if (playing == null || player != playing) return;
        Log.w("DaldaNo.Aerial", "Video unavailable; using screensaver image");
        showFallback();
        release();
        // A failed film stays excluded from every later round for the life of this instance.
        if (currentFilm != null) { badFilms.add(currentFilm); round.remove(currentFilm); }
        if (active && !closed) {
            handler.postDelayed(retry, ++failures < MAX_FAILURES ? NEXT_DELAY_MS : RETRY_MS);
        }
    }

    public void showFallback() {
        // Cancelling an unfinished fade keeps its end action from hiding the image again.
        fallback.animate().cancel();
        fallback.setAlpha(1);
        fallback.setVisibility(View.VISIBLE);
    }

    public void warmCache() {
        // The downloading flag stops a second loop from starting while one is still running.
        if (!active || closed || downloading || cancelled.get()) return;
        downloading = true;
        var token = cancelled;
        downloads.execute(
                () -> {
                    try {
                        // Copies videos so the background thread sorts its own list.
                        var warm = new ArrayList<>(videos);
                        // Films with a partly downloaded file sort first, so an interrupted
                        // download resumes before a new one starts. The sort is stable, so the
                        // others keep their shuffled catalogue order.
                        warm.sort(new SortOrderComparator(AerialPlayer.this, 1));
                        for (var item : warm) {
                            if (token.get()) break;
                            File[] files = cache.directory.listFiles(new FileSuffixFilter(0));
                            // Counts the finished videos, as AerialCache does. Warming stops once
                            // there are five.
                            if ((files == null ? 0 : files.length) >= CACHE_LIMIT) break;
                            // Downloads only films not yet cached. Each finished download asks the
                            // main thread to start playback if nothing is playing.
                            if (cache.cached(item.url) == null && cache.download(item.url, token) != null) {
                                handler.post(
                                        () -> {
                                            if (!token.get() && active && player == null) play();
                                        });
                            }
                        }
                    } catch (IOException exception) {
                        // An error ends this loop. A delayed retry is posted unless the token was
                        // cancelled or the warm failure limit was reached.
                        if (!token.get()) {
                            handler.post(
                                    () -> {
                                        if (!token.get()
                                                && active
                                                && ++downloadFailures < MAX_WARM_FAILURES) {
                                            handler.postDelayed(downloadRetry, RETRY_MS);
                                        }
                                    });
                        }
                    } finally {
                        // Runs after success, after an early break, or after an error. If the
                        // token was replaced while this loop ran, a new loop starts with the new
                        // token.
                        handler.post(
                                () -> {
                                    downloading = false;
                                    if (active && !closed && token != cancelled) warmCache();
                                });
                    }
                });
    }
}
