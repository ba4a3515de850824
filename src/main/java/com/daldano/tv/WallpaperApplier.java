/*
 * Main-thread handler posted from worker threads, in one of two modes chosen by its constructor.
 * Built for a RemoteWallpaper, it shows the remote bitmap or the fallback, records what is
 * displayed and schedules the next tick. Built for a WallpaperPlayer (player non-null), it shows a
 * local file and saves its name. Both modes clear the owner's loading flag first and recycle a
 * bitmap that arrives after the owner stopped.
 */
package com.daldano.tv;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.io.File;

/**
 * Applies a decoded wallpaper on the main thread: a remote image for RemoteWallpaper, or a local
 * one for WallpaperPlayer, dropping an unreadable local image and trying another.
 */
final class WallpaperApplier implements Runnable {
    private final RemoteWallpaper wallpaper;
    private final int generation;
    private final Bitmap bitmap;
    private final boolean fallback;
    private final String url;
    /* Local wallpaper: set only by the WallpaperPlayer constructor. */
    public final long changed;
    public final File file;
    public final String last;
    public final WallpaperPlayer player;

    WallpaperApplier(RemoteWallpaper wallpaper, int generation,
                     Bitmap bitmap, boolean fallback, String url) {
        this.wallpaper = wallpaper;
        this.generation = generation;
        this.bitmap = bitmap;
        this.fallback = fallback;
        this.url = url;
        this.player = null;
        this.file = null;
        this.last = null;
        this.changed = 0;
    }

    public WallpaperApplier(WallpaperPlayer player, Bitmap bitmap, File file, String last, long changed) {
        this.player = player;
        this.bitmap = bitmap;
        this.file = file;
        this.last = last;
        this.changed = changed;
        this.wallpaper = null;
        this.generation = 0;
        this.fallback = false;
        this.url = null;
    }

    @Override
    public void run() {
        if (player != null) {
            applyLocal();
            return;
        }
        wallpaper.loading = false;
        // Stale results (another generation, or the wallpaper stopped) are discarded; when still
        // running, a new load is started because the stale one had held the loading flag.
        if (!wallpaper.active || wallpaper.closed || generation != wallpaper.generation) {
            if (bitmap != null) bitmap.recycle();
            if (wallpaper.active && !wallpaper.closed) wallpaper.load(false);
            return;
        }
        // A fallback result clears the displayed URL and shownAt, so the next start does not
        // advance.
        if (fallback) {
            wallpaper.showFallback();
            wallpaper.displayed = "";
            wallpaper.shownAt = 0;
        } else if (bitmap != null) {
            wallpaper.showingFallback = false;
            wallpaper.finishTransition();
            // Unless motion is reduced, the old drawable moves to the lower view and the new image
            // fades in over it for 1.6 seconds.
            boolean animate = !wallpaper.reducedMotion;
            if (animate) {
                wallpaper.previousImage.setImageDrawable(wallpaper.image.getDrawable());
            }
            wallpaper.image.setImageBitmap(bitmap);
            if (animate) {
                wallpaper.image.setAlpha(0f);
                wallpaper.image.animate().alpha(1f).setDuration(1_600)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        // The fade ends only if the remote image is still current and no fallback
                        // replaced it.
                        if (wallpaper.active && !wallpaper.closed && !wallpaper.showingFallback)
                            wallpaper.finishTransition();
                    }).start();
            }
            wallpaper.displayed = url;
        }
        wallpaper.shownAt = SystemClock.elapsedRealtime();
        // Removing the pending tick first keeps a single tick scheduled.
        wallpaper.main.removeCallbacks(wallpaper.tick);
        if (wallpaper.active && !wallpaper.closed) {
            // shownAt was just set, so the elapsed part is near zero and the delay is about
            // interval, 120,000 ms, with a minimum of 1 ms.
            long delay = wallpaper.shownAt == 0 ? wallpaper.interval
                : Math.max(1, wallpaper.interval
                    - (SystemClock.elapsedRealtime() - wallpaper.shownAt));
            wallpaper.main.postDelayed(wallpaper.tick, delay);
        }
    }

    /**
     * Local mode: only an active, open player shows the bitmap; otherwise it is recycled.
     */
    private void applyLocal() {
        player.loading = false;
        if (!player.closed && player.active) {
            if (bitmap == null) {
                // An unreadable file leaves the player's list, and update runs again so the same
                // file is not retried.
                player.files.remove(this.file);
                Log.w("DaldaNo.Wallpaper", "Skipping unreadable image: " + this.file.getName());
                player.update();
                return;
            }
            player.show(bitmap);
            player.displayed = this.file.getName();
            player.showCaption(true);
            // Preferences are written only when the shown file differs from last or no change time
            // was recorded.
            if (!player.displayed.equals(this.last) || this.changed == 0) {
                player.preferences.edit().putString("image", player.displayed).putLong("changed", System.currentTimeMillis()).apply();
            }
            return;
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
