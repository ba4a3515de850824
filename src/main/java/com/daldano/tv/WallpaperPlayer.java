package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Rotating wallpaper placed beneath the other views of the root layout, with optional captions
 *  and time-of-day moods. */
public final class WallpaperPlayer {
  public final FrameLayout root;
  public final ImageView image;
  public final int backgroundColor;
  public final ArrayList files; // images still in the rotation
  public final long interval;
  public final Bitmap.Config bitmapConfig;
  public final int width;
  public final int height;
  public final int dimColor;
  public final String order;
  public final SharedPreferences preferences;
  public final Map moods;
  public final String latitude;
  public final String longitude;
  public final ExecutorService decoder = Executors.newSingleThreadExecutor();
  public final Random random = new Random();
  public Bitmap current;
  public Runnable onImageChanged;
  public String displayed = "";
  public boolean active;
  public boolean closed;
  public boolean loading;
  public LocalDate sunDay;
  public int[] sun;
  public final TextView caption;
  public final Map names; // image file name → caption, read from captions.txt

  public WallpaperPlayer(Context context, FrameLayout root, Config config) {
    this.root = root;
    backgroundColor = config.backgroundColor;
    files = new ArrayList(config.wallpapers);
    // Minutes to milliseconds; 0 turns rotation off, because update() only picks anew when
    // interval > 0.
    interval = config.wallpaperRotationMinutes * 60_000L;
    bitmapConfig = config.wallpaperTrueColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
    // Percent to alpha byte in the top eight bits over black, e.g. 40 gives 40 * 255 / 100 = 102,
    // so 0x66000000; 0 or less means no dim layer.
    dimColor = config.wallpaperDim > 0 ? (config.wallpaperDim * 255 / 100 << 24) : 0;
    order = config.wallpaperOrder;
    preferences = context.getSharedPreferences("wallpaper_rotation", Context.MODE_PRIVATE);
    moods = config.wallpaperMoods;
    latitude = moods.isEmpty() ? "" : context.getString(R.string.latitude);
    longitude = moods.isEmpty() ? "" : context.getString(R.string.longitude);
    // A replaced, deleted, or resized image must not keep another image's "seen" state.
    StringBuilder signature = new StringBuilder();
    for (File file : (ArrayList<File>) files)
      signature.append(file.getName()).append(':').append(file.length()).append(';');
    String collection = signature.toString();
    // A changed signature forgets the stored image and timestamp, so nothing is restored from a
    // different collection.
    if (!collection.equals(preferences.getString("collection", "")))
      preferences.edit().putString("collection", collection).remove("image").remove("changed").apply();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    width = metrics.widthPixels;
    height = metrics.heightPixels;
    image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    Map captions = Collections.emptyMap();
    if (config.wallpaperCaptions && config.wallpaperEnabled && !files.isEmpty()) {
      File folder = ((File) files.get(0)).getParentFile();
      File captionFile = folder == null ? null : new File(folder, "captions.txt");
      // Captions are read only from the first image's folder, and only up to 256 KiB; a read or
      // parse failure leaves no captions and no label.
      if (captionFile != null && captionFile.isFile() && captionFile.length() <= 262144L) {
        try {
          captions = Sky.parse(Files.readAllLines(captionFile.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
          captions = Collections.emptyMap();
        }
      }
    }
    names = captions;
    caption = names.isEmpty() ? null : label(context, metrics.density);
    if (caption != null) {
      FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
      below.topMargin = Math.round(110 * metrics.density);
      below.setMarginEnd(Math.round(62 * metrics.density));
      root.addView(caption, below);
    }
    // A caption label may already be attached, but without wallpaper or images the image view is
    // never added.
    if (!config.wallpaperEnabled || files.isEmpty()) return;
    // Index 0 keeps the wallpaper beneath every view already in root.
    root.addView(image, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // Restores the image shown last, or picks another one.
    String last = preferences.getString("image", "");
    List candidates = playable();
    // The stored image is reused only while it is still playable at this time of day.
    File selected = Lunar.find(candidates, last);
    if (selected == null) selected = Lunar.pick(candidates, last, order, random);
    // Each failed decode removes a file, so the loop ends with an image or with nothing left to
    // pick.
    while (selected != null) {
      Bitmap bitmap = decode(selected);
      if (bitmap != null) {
        show(bitmap);
        this.root.setBackground(null);
        displayed = selected.getName();
        showCaption(false);
        // Restoring the same image keeps its old timestamp, so the rotation interval runs on
        // across restarts.
        if (!displayed.equals(last))
          preferences.edit().putString("image", displayed).putLong("changed", System.currentTimeMillis()).apply();
        break;
      }
      // An unreadable image leaves the rotation and another one is tried.
      files.remove(selected);
      selected = Lunar.pick(playable(), last, order, random);
    }
  }

  /** Decodes an image for the display: samples it down by powers of two while it still covers the
   *  screen, rejects images whose sampled size is empty or too large, scales it to cover the
   *  screen, applies the dim overlay and moves the pixels to a hardware bitmap where possible.
   *  Returns null on any failure. */
  public final Bitmap decode(File file) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      int sample = 1;
      // Doubles the sample while both halved sides still cover the screen, e.g. 7680x4320 on
      // 1920x1080 stops at 4, giving 1920x1080.
      while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height)
        sample *= 2;
      // Require a positive, capped pixel count after sampling.
      int sampledWidth = bounds.outWidth / sample;
      int sampledHeight = bounds.outHeight / sample;
      // The long product avoids int overflow on huge dimensions.
      if (sampledWidth <= 0 || sampledHeight <= 0 || (long) sampledWidth * sampledHeight > 8_400_000L)
        return null;
      bounds.inJustDecodeBounds = false;
      bounds.inSampleSize = sample;
      // With a pair, the decoder scales by inTargetDensity / inDensity; null leaves the sampled
      // size unscaled.
      int[] cover = Shamsi.coverScale(bounds.outWidth / sample, bounds.outHeight / sample, width, height);
      if (cover != null) {
        bounds.inScaled = true;
        bounds.inDensity = cover[0];
        bounds.inTargetDensity = cover[1];
      }
      bounds.inPreferredConfig = bitmapConfig;
      bounds.inMutable = dimColor != 0; // only the dim overlay needs a mutable bitmap
      Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bounds);
      if (bitmap == null) return null;
      if (dimColor != 0) new Canvas(bitmap).drawColor(dimColor);
      // A hardware bitmap cannot be drawn on, so the dim is painted first; if the copy fails, the
      // software bitmap is kept.
      Bitmap hardware = bitmap.copy(Bitmap.Config.HARDWARE, false);
      if (hardware == null) return bitmap;
      bitmap.recycle();
      return hardware;
    } catch (Exception | OutOfMemoryError ignored) {
      return null;
    }
  }

  /** The caption label: single-line, translucent white with a dark shadow, hidden until an image
   *  with a caption is shown. */
  private TextView label(Context context, float density) {
    TextView view = new TextView(context);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    view.setTextColor(0xD9FFFFFF);
    view.setShadowLayer(6 * density, 0, density, 0xCC000000);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setMaxWidth(Math.round(520 * density));
    view.setFocusable(false);
    view.setAlpha(0f);
    try {
      view.setTypeface(Shamsi.get(context, R.string.font_regular));
    } catch (Exception ignored) {
    }
    return view;
  }

  /** Shows the displayed image's caption, fading out the previous one first when animated; an
   *  image without a caption hides the label. */
  public final void showCaption(boolean animate) {
    if (caption == null) return;
    String text = (String) names.get(displayed);
    // Stops any fade still running from an earlier change before this one starts.
    caption.animate().cancel();
    if (text == null) { caption.setAlpha(0f); return; }
    caption.setContentDescription(text);
    // A label that is already hidden gets its new text at once, with no fade.
    if (animate && caption.getAlpha() != 0f)
      caption.animate().alpha(0f).setDuration(250).withEndAction(() -> {
        caption.setText(text);
        caption.animate().alpha(1f).setDuration(250).start();
      }).start();
    else { caption.setText(text); caption.setAlpha(1f); }
  }

  /** Returns the images that fit the current time of day; without moods every image plays. The
   *  sun times are recomputed once a day. */
  public final List playable() {
    if (moods.isEmpty()) return files;
    LocalDateTime now = LocalDateTime.now();
    // sunDay starts null, so the first call always computes the sun times.
    if (!now.toLocalDate().equals(sunDay)) {
      sunDay = now.toLocalDate();
      sun = Lunar.sun(sunDay, latitude, longitude, ZoneId.systemDefault());
    }
    int minutes = now.getHour() * 60 + now.getMinute();
    String bucket;
    // sun holds minutes of the day; with 390 and 1110, 09:00 is morning, 18:45 evening (before
    // 1140), 19:10 night.
    if (minutes >= sun[0] && minutes < 720) bucket = "morning";
    else if (minutes >= 720 && minutes < sun[1] + 30) bucket = "evening";
    else bucket = "night";
    return Lunar.select(files, moods, bucket);
  }

  public final void show(Bitmap bitmap) {
    Bitmap retired = current;
    current = bitmap;
    root.setBackground(null);
    image.setImageBitmap(bitmap);
    if (onImageChanged != null) onImageChanged.run();
    // The old bitmap is recycled half a second later, after the view has switched; it is never
    // recycled when shown again.
    if (retired != null && retired != bitmap) image.postDelayed(retired::recycle, 500);
  }

  /** True while a local image is on screen; the remote wallpaper then shows it instead of its
   *  bundled fallback. */
  public final boolean showsLocalImage() {
    return current != null;
  }

  /** Moves to another image once the rotation interval has passed, decoding it on the background
   *  thread. */
  public final void update() {
    // loading blocks a second decode while one is queued or being applied.
    if (!active || closed || loading || files.isEmpty()) return;
    String last = preferences.getString("image", "");
    List candidates = playable();
    File selected = Lunar.find(candidates, last);
    long changed = preferences.getLong("changed", 0);
    if (selected == null) selected = Lunar.pick(candidates, last, order, random);
    else {
      long now = System.currentTimeMillis();
      // Lets a tick arriving just before the deadline rotate; 5 minutes gives min(2000, 30000) =
      // 2000 ms.
      long grace = Math.min(2_000, interval / 10);
      // A missing or future timestamp counts as due.
      if (interval > 0 && (changed == 0 || now < changed || now - changed >= interval - grace))
        selected = Lunar.pick(candidates, last, order, random);
    }
    // Nothing to do when the pick is the image already on screen.
    if (selected == null || selected.getName().equals(displayed)) return;
    loading = true;
    decoder.execute(new BackgroundTask(this, selected, last, changed));
  }
}
