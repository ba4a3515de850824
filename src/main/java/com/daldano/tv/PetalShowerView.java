package com.daldano.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * Petals that fall from above the view while they sway, spin and flip, then
 * fade out near the end of their fall. The per-petal arrays, {@link #count},
 * {@link #duration} and {@link #start} are filled in by the caller; drawing
 * stops once {@link #finish()} runs.
 */
public final class PetalShowerView extends View {

    /**
     * Indexed by color[i], so every entry there must be 0 to 4.
     */
    public static final int[] COLORS = {0xFFFF8C1A, 0xFFFFB627, 0xFFF26A0D,
            0xFFFFC93C, 0xFFE85D04};

    private static final double TWO_PI = Math.PI * 2.0;

    public final Random rnd = new Random();
    /**
     * Indexed by shape[i], so every entry there must be 0 to 2. The paths are in petal units,
     * about one unit tall, and onDraw scales them to pixels.
     */
    public final Path[] shapes = new Path[3];
    /** A midrib and two side veins for each shape in the bank. */
    public final Path[] veins = new Path[3];

    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** A darker rim drawn over the fill. */
    public final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** A faint vein stroke drawn over the fill. */
    public final Paint vein = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final float density;

    /**
     * These are parallel per-petal arrays. onDraw reads indices 0 to count-1, so each one must
     * hold at least count entries. delay and life are fractions of duration.
     */
    public float[] xFrac = new float[0];
    public float[] delay = new float[0];
    public float[] life = new float[0];
    public float[] drop = new float[0];
    public float[] size = new float[0];
    public float[] swayAmp = new float[0];
    public float[] swayFreq = new float[0];
    public float[] swayPhase = new float[0];
    public float[] rot0 = new float[0];
    public float[] spin = new float[0];
    public float[] flipFreq = new float[0];
    public float[] flipPhase = new float[0];
    public int[] color = new int[0];
    public int[] shape = new int[0];

    public int count;

    public Runnable onDone;
    public long duration;
    public long start;
    public boolean playing;

    public PetalShowerView(Context context) {
        super(context, null, 0);
        density = context.getResources().getDisplayMetrics().density;

        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Without this a plain View can skip onDraw.
        setWillNotDraw(false);

        // Fixed seed: the three shapes are the same on every run but differ
        // from each other.
        Random banked = new Random(0x9E7A1L);
        for (int i = 0; i < shapes.length; i++) {
            Path p = new Path();
            // w is the half-width, from 0.36 to 0.44.
            float w = 0.36f + banked.nextFloat() * 0.08f;
            p.moveTo(0f, 0.50f);
            p.cubicTo(-0.16f, 0.36f, -w - 0.04f, 0.02f, -w, -0.30f);
            int arcs = 4 + banked.nextInt(2); // 4 or 5 soft lobes
            for (int j = 0; j < arcs; j++) {
                // Each lobe's control point sits halfway across it and bulges
                // past the rim, which follows a shallow parabola over the width.
                float cx = (j + 0.5f) * (w * 2f) / arcs - w;
                float x1 = (j + 1) * (w * 2f) / arcs - w;
                float fc = cx / w;
                // A middle lobe (fc near 0) puts its control near y=-0.56 to -0.61. An outer lobe
                // (fc near ±1) puts it near -0.36.
                float cyControl = fc * fc * 0.20f - 0.50f - 0.06f - banked.nextFloat() * 0.05f;
                float cy;
                if (j == arcs - 1) {
                    // The last lobe ends at (w, -0.30), which mirrors the left side's start, so
                    // the closing cubic matches the opening one.
                    cy = -0.30f;
                } else {
                    float f = x1 / w;
                    cy = -0.50f + 0.20f * (f * f) + 0.05f + banked.nextFloat() * 0.03f;
                }
                p.quadTo(cx, cyControl, x1, cy);
            }
            p.cubicTo(w + 0.04f, 0.02f, 0.16f, 0.36f, 0f, 0.50f);
            p.close();
            shapes[i] = p;

            // Midrib with a hint of curve, then two veins forking toward each
            // side.
            Path v = new Path();
            float curve = (banked.nextFloat() - 0.5f) * 0.06f;
            v.moveTo(0f, 0.42f);
            v.quadTo(curve, 0.0f, 0f, -0.36f);
            v.moveTo(0f, 0.30f);
            v.quadTo(-0.12f, -0.05f, -0.20f, -0.30f);
            v.moveTo(0f, 0.30f);
            v.quadTo(0.12f, -0.05f, 0.20f, -0.30f);
            veins[i] = v;
        }

        edge.setStyle(Paint.Style.STROKE);
        // Stroke widths are in petal units, so they scale with the canvas and get thicker on
        // larger petals.
        edge.setStrokeWidth(0.045f);
        edge.setStrokeJoin(Paint.Join.ROUND);
        vein.setStyle(Paint.Style.STROKE);
        vein.setStrokeWidth(0.035f);
        vein.setStrokeCap(Paint.Cap.ROUND);
        vein.setColor(0xFF7A2800);
    }

    /** Scale an opaque colour's brightness by {@code f}, clamping each channel. */
    public static int scale(int argb, float f) {
        int r = (int) (((argb >> 16) & 0xFF) * f);
        int g = (int) (((argb >> 8) & 0xFF) * f);
        int b = (int) ((argb & 0xFF) * f);
        // The input alpha is dropped and the result is always opaque. Clamping only matters when f
        // is above 1. 0xFFFF8C1A at 0.55 gives red 140, green 77 and blue 14.
        return 0xFF000000 | (Math.min(255, r) << 16)
                | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * This is one stored instance, so removeCallbacks(finish) matches what was posted.
     */
    public final Runnable finish = () -> finish();

    public final void finish() {
        // Repeat calls do nothing. onDone is cleared before it runs, so it fires at most once even
        // if it calls finish again.
        if (!playing) return;
        playing = false;
        invalidate();
        Runnable done = onDone;
        onDone = null;
        if (done != null) done.run();
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playing) {
            // This cancels a pending finish and runs it now, so onDone still fires when the view
            // is detached mid-shower.
            removeCallbacks(finish);
            finish();
        }
    }

    @Override public final void onDraw(Canvas canvas) {
        if (!playing) return;
        long now = SystemClock.uptimeMillis();
        // t is 0 at start and 1 after duration ms. A petal shows only while t lies strictly
        // between delay and delay + life.
        float t = (float) (now - start) / (float) duration;
        float s = (now - start) / 1000f;
        float areaW = getWidth();
        float areaH = getHeight();

        for (int i = 0; i < count; i++) {
            float localT = (t - delay[i]) / life[i];
            if (localT <= 0f || localT >= 1f) continue;

            // y moves from above the top edge (-1.5 * size) downward on an
            // eased curve.
            float f = (localT * localT + localT) * 0.5f;
            float fall = drop[i];
            float sizePx = size[i] * density;
            // With sizePx 40, areaH 1000 and drop 0.9, y starts at -60 and ends at 900.
            float y = (1.5f * sizePx + fall * areaH) * f - 1.5f * sizePx;
            // A soft sine breeze moves each petal side to side.
            double phase = swayFreq[i] * TWO_PI * s + swayPhase[i];
            float x = swayAmp[i] * density * (float) Math.sin(phase) + xFrac[i] * areaW;
            // Spin plus a tilt that follows the breeze.
            float ang = (float) Math.cos(phase) * 22f + (spin[i] * s + rot0[i]);
            // Front/back flip via the X scale, kept away from zero width.
            float flip = (float) Math.cos(flipFreq[i] * TWO_PI * s + flipPhase[i]);
            // A flip of 0.03 becomes 0.08 and -0.03 becomes -0.08. Exactly 0 counts as the front.
            float flipSX = Math.abs(flip) < 0.08f ? (flip < 0f ? -0.08f : 0.08f) : flip;

            // Fade out over the last quarter of the fall.
            int alpha = 255;
            if (localT > 0.75f) {
                // localT 0.875 gives 127, and the value reaches 0 at localT 1.
                alpha = (int) (255f * (1f - (localT - 0.75f) / 0.25f));
            }
            // The back face (flip < 0) is shaded a step darker, and the petal
            // dims as it turns edge-on.
            float face = flipSX >= 0f ? 1f : 0.78f;
            // shade stays between 0.624 and 1.0, so scale() never clamps here.
            float shade = (0.8f + 0.2f * Math.abs(flip)) * face;
            int fillColor = scale(COLORS[color[i]], shade);
            fill.setColor(fillColor);
            // setColor resets alpha to opaque, so alpha has to be set after it.
            fill.setAlpha(alpha);
            edge.setColor(scale(COLORS[color[i]], 0.55f));
            edge.setAlpha(alpha * 3 / 4);
            vein.setAlpha(alpha / 4);

            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(ang);
            // A negative flipSX mirrors the petal horizontally.
            canvas.scale(sizePx * flipSX, sizePx);
            canvas.drawPath(shapes[shape[i]], fill);
            canvas.drawPath(shapes[shape[i]], edge);
            canvas.drawPath(veins[shape[i]], vein);
            canvas.restore();
        }
        // Each draw asks for the next frame. The loop ends once playing is false, because onDraw
        // then returns early.
        postInvalidateOnAnimation();
    }
}
