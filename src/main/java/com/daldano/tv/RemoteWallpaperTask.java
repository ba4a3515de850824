/*
 * Runs one step on a RemoteWallpaper, chosen at construction. Step 0 drops the fallback image once
 * a local wallpaper is present, step 1 calls load(true), and any other step clears the previous
 * image view.
 */
package com.daldano.tv;

public final class RemoteWallpaperTask implements Runnable {
    public final int classId;
    public final RemoteWallpaper wallpaper;

    public RemoteWallpaperTask(RemoteWallpaper remoteWallpaper, int i) {
        this.classId = i;
        this.wallpaper = remoteWallpaper;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                RemoteWallpaper remoteWallpaper = this.wallpaper;
                // Acts only while the fallback is shown and the supplier reports a local
                // wallpaper; the transition is finished before the image is cleared.
                if (remoteWallpaper.showingFallback && remoteWallpaper.localWallpaperPresent.getAsBoolean()) {
                    remoteWallpaper.finishTransition();
                    remoteWallpaper.image.setImageDrawable(null);
                    return;
                }
                return;
            case 1:
                this.wallpaper.load(true);
                return;
            default:
                // Any classId other than 0 or 1 ends here.
                this.wallpaper.previousImage.setImageDrawable(null);
                return;
        }
    }
}
