/*
 * Paints a sky gradient for the current minute, with an optional sun glow, into a fixed 480×270
 * bitmap that is stretched over the view as its background. render takes the minute and, when the
 * latitude and longitude strings parse, remaps it so the palette's sunrise and sunset anchors fall
 * on the locally computed times. It then takes colours from Sky.at and redraws the shared bitmap.
 * setIntensity sets alpha and visibility and forces a render, and attaching to a window repeats
 * that render when the view is visible. lastMinute lets render(false) skip work within the same
 * minute.
 */
package com.daldano.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

public class SkyView extends View {

    /**
     * Created once and redrawn in place; drawable wraps it as the background.
     */
    public Bitmap texture;
    public BitmapDrawable drawable;
    /**
     * 0..100 percent; 0 hides the view and stops renders from setIntensity and attach.
     */
    public int intensity;
    /**
     * Starts at -1 so the first unforced render always draws.
     */
    public int lastMinute = -1;

    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (intensity > 0) render(true);
    }

    public final void render(boolean force) {
        Calendar now = Calendar.getInstance();
        // Clamped to 0..1439.
        int minute = Math.max(0, Math.min(23, now.get(Calendar.HOUR_OF_DAY))) * 60
                + Math.max(0, Math.min(59, now.get(Calendar.MINUTE)));
        if (!force && minute == lastMinute) return;
        lastMinute = minute;
        // An empty latitude or longitude string, or one that fails to parse, leaves solar null and
        // the plain clock minute is used.
        String latText = getContext().getString(R.string.latitude);
        String lonText = getContext().getString(R.string.longitude);
        int[] solar = null;
        if (!latText.isEmpty() && !lonText.isEmpty()) {
            try {
                // Sunrise and sunset in the local time zone.
                solar = Sky.riseAndSet(LocalDate.now(),
                        Double.parseDouble(latText), Double.parseDouble(lonText),
                        ZoneId.systemDefault());
            } catch (NumberFormatException ignored) {
            }
        }
        // Maps the actual sunrise/sunset onto the palette anchors (450 and 1140 minutes), so the sky follows the local day.
        Sky.Palette sky;
        if (solar == null) {
            sky = Sky.at(minute);
        } else {
            int rise = solar[0], set = solar[1];
            // Times that are non-positive, reach 1440 or are inverted fall back to the unmapped
            // minute.
            if (rise <= 0 || set >= 1440 || rise >= set) {
                sky = Sky.at(minute);
            } else {
                minute = Math.max(0, Math.min(1440, minute));
                // Piecewise linear: before rise maps onto 0..450, rise to set onto 450..1140, and
                // after set onto 1140..1440. Example: rise 360, set 1200 and minute 780 give
                // 450+420*690/840=795, and minute 180 gives 180*450/360=225.
                float anchor = minute < rise ? 1f * minute * 450 / rise
                        : minute < set ? 450f + 1f * (minute - rise) * 690 / (set - rise)
                                : 1140f + 1f * (minute - set) * 300 / (1440 - set);
                sky = Sky.at(Math.round(anchor));
            }
        }
        if (texture == null) texture = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(texture);
        // The bitmap is reused, so it is cleared before the new frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0f, 0f, 0f, 270f,
                new int[]{sky.top, sky.mid, sky.bottom},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, 480f, 270f, paint);
        // The sun's glow above the horizon.
        if (sky.sun > 0) {
            // The glow colour is the bottom colour blended 65% toward a warm tone; its alpha is
            // then replaced.
            int warm = Sky.lerpColor(sky.bottom, 0xFFFFD9A0, 0.65f);
            // Centred at sunX of the width and 216 px down (80% of 270), fading from alpha sun at
            // the centre to fully transparent at radius 264.
            paint.setShader(new RadialGradient(sky.sunX * 480f, 216f, 264f,
                    new int[]{(sky.sun << 24) | (warm & 0xFFFFFF), warm & 0xFFFFFF},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, 480f, 270f, paint);
        }
        if (drawable == null) {
            drawable = new BitmapDrawable(getResources(), texture);
            // FILL stretches the small bitmap over the whole view.
            drawable.setGravity(Gravity.FILL);
            setBackground(drawable);
        }
        // Later renders only change the bitmap's pixels, so the background is set once and the
        // view is invalidated each time.
        invalidate();
    }

    public void setIntensity(int percent) {
        intensity = Math.max(0, Math.min(100, percent));
        setAlpha(intensity / 100f);
        // GONE at zero skips drawing entirely; any positive intensity forces a fresh render.
        setVisibility(intensity == 0 ? View.GONE : View.VISIBLE);
        if (intensity > 0) render(true);
    }
}
