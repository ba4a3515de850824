package com.daldano.tv;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

/** Applies a decoded wallpaper on the main thread, or drops an unreadable image and tries another. */
public final class WallpaperApplier implements Runnable {
  public final Bitmap bitmap;
  public final long changed;
  public final File file;
  public final String last;
  public final WallpaperPlayer player;

  public WallpaperApplier(WallpaperPlayer player, Bitmap bitmap, File file, String last, long changed) {
    this.player = player;
    this.bitmap = bitmap;
    this.file = file;
    this.last = last;
    this.changed = changed;
  }

  @Override
  public final void run() {
    Bitmap bitmap = this.bitmap;
    WallpaperPlayer wallpaperPlayer = this.player;
    // Cleared first so the update() below can queue another decode.
    wallpaperPlayer.loading = false;
    if (!wallpaperPlayer.closed && wallpaperPlayer.active) {
      if (bitmap == null) {
        // The unreadable file leaves the rotation; update() then tries another, and files shrinks
        // each time.
        wallpaperPlayer.files.remove(this.file);
        Log.w("DaldaNo.Wallpaper", "Skipping unreadable image: " + this.file.getName());
        wallpaperPlayer.update();
        return;
      }
      wallpaperPlayer.show(bitmap);
      wallpaperPlayer.displayed = this.file.getName();
      wallpaperPlayer.showCaption(true);
      // Re-showing the same image keeps its timestamp unless none was stored.
      if (!wallpaperPlayer.displayed.equals(this.last) || this.changed == 0) {
        wallpaperPlayer.preferences.edit().putString("image", wallpaperPlayer.displayed).putLong("changed", System.currentTimeMillis()).apply();
      }
      return;
    }
    // A player that is closed or inactive never shows this bitmap, so it is freed here.
    if (bitmap != null) {
      bitmap.recycle();
    }
  }
}
