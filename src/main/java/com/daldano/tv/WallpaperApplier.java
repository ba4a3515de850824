package com.daldano.tv;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

/** Applies a decoded wallpaper on the main thread. */
final class WallpaperApplier implements Runnable {
    private final RemoteWallpaper wallpaper;
    private final int generation;
    private final Bitmap bitmap;
    private final boolean fallback;
    private final String url;

    WallpaperApplier(RemoteWallpaper wallpaper, int generation,
                     Bitmap bitmap, boolean fallback, String url) {
        this.wallpaper = wallpaper;
        this.generation = generation;
        this.bitmap = bitmap;
        this.fallback = fallback;
        this.url = url;
    }

    @Override
    public void run() {
        // Cleared first so the load(false) below is not blocked.
        wallpaper.loading = false;
        // A stale or hidden result is recycled. If still active, a new load is started for the
        // current generation.
        if (!wallpaper.active || wallpaper.closed || generation != wallpaper.generation) {
            if (bitmap != null) bitmap.recycle();
            if (wallpaper.active && !wallpaper.closed) wallpaper.load(false);
            return;
        }
        if (fallback) {
            wallpaper.showFallback();
            // Clearing displayed makes the next advance start at the first playlist entry.
            wallpaper.displayed = "";
            wallpaper.shownAt = 0;
        } else if (bitmap != null) {
            wallpaper.showingFallback = false;
            wallpaper.finishTransition();
            boolean animate = !wallpaper.reducedMotion;
            if (animate) {
                // The old drawable moves to the lower view so the new one fades in over it.
                wallpaper.previousImage.setImageDrawable(wallpaper.image.getDrawable());
            }
            wallpaper.image.setImageBitmap(bitmap);
            if (animate) {
                wallpaper.image.setAlpha(0f);
                wallpaper.image.animate().alpha(1f).setDuration(1_600)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        // Skipped if the wallpaper was hidden or fell back during the 1.6 s fade.
                        if (wallpaper.active && !wallpaper.closed && !wallpaper.showingFallback)
                            wallpaper.finishTransition();
                    }).start();
            }
            wallpaper.displayed = url;
        }
        wallpaper.shownAt = SystemClock.elapsedRealtime();
        // Removed first so only one tick is ever pending.
        wallpaper.main.removeCallbacks(wallpaper.tick);
        if (wallpaper.active && !wallpaper.closed) {
            // shownAt was just set, so the delay is about one interval and never less than 1 ms.
            long delay = wallpaper.shownAt == 0 ? wallpaper.interval
                : Math.max(1, wallpaper.interval
                    - (SystemClock.elapsedRealtime() - wallpaper.shownAt));
            wallpaper.main.postDelayed(wallpaper.tick, delay);
        }
    }
}
