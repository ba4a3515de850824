/*
 * Runs one of two background jobs, chosen by the kind that each constructor sets, and reuses the
 * same five fields with a different meaning for each. For a wallpaper, it decodes the file through
 * the player and posts the result back to the player's root view. For an update, it streams the
 * download into a partial file while hashing it and posting progress, then checks the SHA-256
 * digest, the package name, the version and the signatures against the installed app. Only after
 * every check passes does it rename the file to its final name, record the pending hash and
 * version, and report code 2. Any exception deletes the partial file and reports code 3.
 */
package com.daldano.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Work run off the main thread: decoding the next wallpaper (kind 0), or downloading and
 *  verifying an app update (kind 1). */
public final class BackgroundTask implements Runnable {
  /**
   * Zero takes the wallpaper branch; every other value falls to the update branch in run.
   */
  public final int kind;
  public final Object owner;
  /**
   * Holds the last image name for a wallpaper, or the download URL for an update.
   */
  public final String text;
  /**
   * Holds the image File for a wallpaper, or the expected hex hash for an update.
   */
  public final Object value;
  /**
   * Holds the last change time for a wallpaper, or the announced version for an update.
   */
  public final long number;

  public BackgroundTask(WallpaperPlayer player, File file, String last, long changed) {
    kind = 0;
    owner = player;
    value = file;
    text = last;
    number = changed;
  }

  public BackgroundTask(CloudSettingsActivity activity, String url, String hash, long version) {
    kind = 1;
    owner = activity;
    text = url;
    value = hash;
    number = version;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        WallpaperPlayer player = (WallpaperPlayer) owner;
        File file = (File) value;
        Bitmap bitmap = player.decode(file);
        // The bitmap is null when decode fails, and posting to the root view runs the applier on
        // the UI thread.
        player.root.post(new WallpaperApplier(player, bitmap, file, text, number));
        return;
      }
      default: {
        CloudSettingsActivity activity = (CloudSettingsActivity) owner;
        String url = text;
        String hash = (String) value;
        long version = number;
        File file = new File(activity.getCacheDir(), "updates/daldano.apk.part");
        HttpURLConnection connection = null;
        try {
          // Creates the updates folder before FileOutputStream opens the file; a failure here
          // surfaces later as an exception.
          file.getParentFile().mkdirs();
          connection = TvCloud.open(url);
          if (connection.getResponseCode() != 200) {
            throw new IOException("Download refused");
          }
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          try (InputStream input = connection.getInputStream();
               OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // A value of -1 means the length is unknown, and then no progress is posted.
            int contentLength = connection.getContentLength();
            int total = 0;
            while (true) {
              int read = input.read(buffer);
              if (read == -1) {
                break;
              }
              total += read;
              // The 8 MiB cap is checked before writing, so an oversized body is never stored.
              if (total > 8388608) {
                throw new IOException("APK too large");
              }
              output.write(buffer, 0, read);
              digest.update(buffer, 0, read);
              if (contentLength > 0 && contentLength <= 8388608) {
                // Multiplying by 100L avoids int overflow; for example, 2,000,000 of 8,000,000
                // bytes gives 25.
                activity.runOnUiThread(new AdbPortOrProgressTask(activity, (int) (total * 100L / contentLength), 1));
              }
            }
          }
          StringBuilder hex = new StringBuilder();
          for (byte b : digest.digest()) {
            // Masking gives an unsigned value, so each byte becomes two hex digits, 64 characters
            // in all.
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
          }
          if (!hash.equalsIgnoreCase(hex.toString())) {
            throw new IOException("Checksum mismatch");
          }
          PackageManager packageManager = activity.getPackageManager();
          // GET_SIGNATURES is needed for the signature comparison below.
          PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
          PackageInfo installedInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
          // The downloaded package must be this app, at the announced version, signed like the installed one.
          if (archiveInfo != null && activity.getPackageName().equals(archiveInfo.packageName)
              && archiveInfo.versionCode == version && archiveInfo.versionCode > 34) {
            Signature[] signatures = archiveInfo.signatures;
            // A null installed signature array never equals a non-null archive array.
            if (signatures != null && Arrays.equals(installedInfo.signatures, signatures)) {
              if (!file.renameTo(new File(activity.getCacheDir(), "updates/daldano.apk"))) {
                throw new IOException("Cannot commit update");
              }
              // commit writes synchronously, so the preferences are stored before the result is
              // posted.
              activity.getSharedPreferences("daldano-cloud", Context.MODE_PRIVATE).edit().putString("pendingHash", hash).putLong("pendingVersion", version).commit();
              activity.verified = Sky.verified(activity);
              activity.runOnUiThread(new DownloadResult(activity, 2));
              return;
            }
          }
          throw new IOException("Package verification failed");
        } catch (Exception e) {
          // Removes the partial or unverified file so that it is not left in the cache.
          file.delete();
          activity.runOnUiThread(new DownloadResult(activity, 3));
        } finally {
          // Runs on success and failure alike, releasing the connection.
          if (connection != null) {
            connection.disconnect();
          }
        }
        return;
      }
    }
  }
}
