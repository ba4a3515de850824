package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The idle clock scene: a clock block that is placed at a random spot on screen, over a
 * backdrop that shows a wallpaper, a soft glow, or nothing at all.
 */
public final class ClockScene {

    public final View content;        /* the clock block itself, moved around the screen */
    public final ImageView ambient;   /* full-screen backdrop: wallpaper or glow */
    public final GradientDrawable glow;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();

    /* Ticks once a minute while the scene is shown. */
    public long shownMs;
    public final Runnable tick = new Runnable() {
        public void run() {
            drawClock();
            // Reposts itself until stop() clears the handler.
            handler.postDelayed(this, 60000);
        }
    };

    /* Wallpaper rotation settings. */
    public ArrayList rotation;
    public long rotationMs;
    public String order, latitude, longitude;
    public File wallpaperFile;
    public int wallpaperShade, wallpaperGeneration;
    public boolean wallpaperShown;
    public Map moods;
    public Resources wallpaperRes;

    /* Glow palette: one colour is chosen at random when the scene is created. */
    public static final int[] PALETTE = {
        0xFF2B5CFF, 0xFF00A39A, 0xFF8A3FFC, 0xFFE0661B, 0xFFD6336C
    };
    public int colorIndex;
    public int glowColor;

    public ClockScene(View root) {
        content = root.findViewById(R.id.dreamContent);
        ambient = root.findViewById(R.id.dreamAmbient);
        glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        /* The glow's radius follows the width of the backdrop view. */
        ambient.setBackground(glow);
        ambient.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                // Radius is 55% of the backdrop width, e.g. 1920 px wide gives 1056 px.
                glow.setGradientRadius((r - l) * 0.55f);
            }
        });
        /* Same colour throughout the gradient, only its alpha fades out towards the edge. */
        colorIndex = random.nextInt(PALETTE.length);
        glowColor = PALETTE[colorIndex];
        int rgb = glowColor & 0x00FFFFFF;
        // Alpha steps 0x40 (64 of 255, about 25%) at the centre, 0x14 (20, about 8%) midway, and 0
        // at the edge, so the rim is fully transparent.
        glow.setColors(new int[] { 0x40000000 | rgb, 0x14000000 | rgb, rgb });
    }

    /** Reads the clock's wallpaper and glow settings. */
    public final void useHomeWallpaper(Context ctx) {
        Config cfg;
        try {
            cfg = Config.load(ctx);
        } catch (RuntimeException e) {
            // A config that fails to load leaves the glow in place.
            return;
        }
        if (cfg.clockWallpaper) {
            List shown = cfg.wallpapers;
            if (shown.isEmpty()) {
                wallpaperFile = null;   /* glow is the fallback */
            } else {
                rotation = new ArrayList(shown);
                /* Start from the picture the wallpaper rotation last showed. */
                SharedPreferences prefs = ctx.getSharedPreferences(
                        "wallpaper_rotation", Context.MODE_PRIVATE);
                String last = prefs.getString("image", "");
                wallpaperFile = Lunar.find(rotation, last);
                // Falls back to the first picture when the last shown one is not in the list.
                if (wallpaperFile == null) wallpaperFile = (File) rotation.get(0);
                // The long literal keeps minutes times 60000 from overflowing int.
                rotationMs = cfg.wallpaperRotationMinutes * 60000L;
                order = cfg.wallpaperOrder;
                moods = cfg.wallpaperMoods;
                latitude = moods.isEmpty() ? "" : ctx.getString(R.string.latitude);
                longitude = moods.isEmpty() ? "" : ctx.getString(R.string.longitude);
            }
        } else {
            if (!cfg.clockGlow) {
                // Marking a wallpaper as shown stops start() from loading one and makes any late
                // decode get discarded.
                wallpaperShown = true;   /* dark: paint nothing at all */
                ambient.setBackground(null);
            }
            return;
        }
        // Maps a dim percentage of 0–100 to the alpha byte of black, e.g. 40 gives 102, which is
        // 0x66000000.
        wallpaperShade = (cfg.clockWallpaperDim * 255 / 100) << 24;
        wallpaperRes = ctx.getResources();
    }

    /* Decodes the wallpaper on a background thread, then posts the sampled bitmap back; a
     * generation counter throws away any decode that is no longer current. */
    public final void loadWallpaper() {
        // Fields are copied before the thread starts, so the decode uses the values from this
        // call.
        final File file = wallpaperFile;
        final int shade = wallpaperShade;
        final Resources res = wallpaperRes;
        final DisplayMetrics dm = res.getDisplayMetrics();
        final int w = dm.widthPixels, h = dm.heightPixels;
        // Each call bumps the generation; only a result carrying the latest value is shown.
        final int gen = ++wallpaperGeneration;
        new Thread(new Runnable() {
            public void run() {
                Bitmap b;
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), opt);
                    int srcW = opt.outWidth, srcH = opt.outHeight;
                    int sample = 1;
                    // Largest power of two that keeps both sides at least screen size, e.g.
                    // 4000x3000 on 1920x1080 gives 2, which is 2000x1500.
                    while (srcW > 0 && srcH > 0
                            && srcW / (sample * 2) >= w && srcH / (sample * 2) >= h) sample *= 2;
                    /* Skip unreadable images and cap the decoded size so a huge photo
                     * cannot exhaust the heap. */
                    if (srcW <= 0 || srcH <= 0 || srcW / sample <= 0 || srcH / sample <= 0
                            || srcW / sample * (long) (srcH / sample) > 8_400_000L) {
                        b = null;
                    } else {
                        opt.inJustDecodeBounds = false;
                        opt.inSampleSize = sample;
                        /* Scale the decode so the picture covers the screen. */
                        int[] scale = Shamsi.coverScale(srcW / sample, srcH / sample, w, h);
                        if (scale != null) {
                            opt.inScaled = true;
                            opt.inDensity = scale[0];
                            opt.inTargetDensity = scale[1];
                        }
                        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
                        opt.inPreferredConfig = Bitmap.Config.RGB_565; /* screen wallpaper */
                        b = BitmapFactory.decodeFile(file.getPath(), opt);
                    }
                } catch (Exception e) {
                    b = null;
                } catch (OutOfMemoryError e) {
                    b = null;
                }
                if (b == null) return;
                final Bitmap decoded = b;
                handler.post(new Runnable() {
                    public void run() {
                        // Runs on the main thread, so this check cannot race with stop() or
                        // another decode.
                        if (gen != wallpaperGeneration || wallpaperShown) {
                            decoded.recycle();   /* stale decode, or a wallpaper is already shown */
                            return;
                        }
                        wallpaperShown = true;
                        ambient.setBackground(null);   /* wallpaper, not glow */
                        /* The picture with the dim colour layered on top. */
                        BitmapDrawable picture = new BitmapDrawable(res, decoded);
                        ambient.setImageDrawable(new android.graphics.drawable.LayerDrawable(
                                new android.graphics.drawable.Drawable[] {
                                    picture, new ColorDrawable(shade) }));
                    }
                });
            }
        }, "clock-wallpaper").start();
    }

    /* Records when the clock was last refreshed. */
    private void drawClock() {
        shownMs = System.currentTimeMillis();
    }

    /* Moves the clock to a random spot that keeps it fully on screen. */
    public final void placeClock() {
        View parent = (View) content.getParent();
        // Zero when the clock is larger than its parent, so it sits at the origin.
        int maxX = Math.max(0, parent.getWidth() - content.getWidth());
        int maxY = Math.max(0, parent.getHeight() - content.getHeight());
        // Keeps the clock within 10%–90% of the free range, e.g. maxX 1000 gives 100 to 900.
        float l = (random.nextFloat() * 0.80f + 0.10f) * maxX;
        float t = (random.nextFloat() * 0.80f + 0.10f) * maxY;
        content.setX(l);
        content.setY(t);

        /* Keep the glow centred behind the clock. */
        if (parent.getWidth() > 0 && parent.getHeight() > 0) {
            glow.setGradientCenter(
                    (l + content.getWidth() / 2f) / parent.getWidth(),
                    (t + content.getHeight() / 2f) / parent.getHeight());
        }
    }

    public final void start() {
        /* Start transparent, then fade the clock in at its new spot. */
        content.setAlpha(0f);
        // Posting waits for layout so placeClock() sees real sizes.
        content.post(new Runnable() {
            public void run() {
                placeClock();
                content.animate().alpha(1f).setDuration(1200).start();
            }
        });
        // Removing first means repeated start() calls never stack ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 60000);
        if (wallpaperFile != null && !wallpaperShown) loadWallpaper();
    }

    public final void stop() {
        // Drops the pending tick and any wallpaper result still queued.
        handler.removeCallbacksAndMessages(null);
        content.animate().cancel();
        wallpaperGeneration++;   /* any decode still running is now stale */
    }
}
