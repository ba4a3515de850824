/*
 * Builds a seeded flower once in the constructor and redraws it each frame with a separate
 * rotation for each ring. The constructor feeds a Random with a constant seed into petal paths,
 * headings and colours for four rings, a wavy core path and seed-dot positions, all in a 24-unit
 * space centred on (12,12) through px and py. draw scales that space into the bounds and turns
 * each ring by rotation times its SPIN factor. It shades every petal by the direction it now
 * points and lays an unrotated shadow over each ring, then draws the core. The ValueAnimator
 * advances rotation and invalidates the drawable.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.Random;

/** Flower drawn on a 24-unit viewport: four petal rings around a seeded core. */
public final class MarigoldDrawable extends Drawable {

    /**
     * Ring 0 is the outermost ring, with the most petals and the largest radius; every per-ring
     * array here and in the fields below uses the same index.
     */
    public static final int[] COUNT = { 13, 11, 9, 7 };
    public static final float[] RADIUS = { 11.6f, 9.4f, 7.2f, 5.0f }; // viewport units
    public static final float[] SPIN = { 1.00f, 1.04f, 1.09f, 1.15f }; // rotation multiplier per ring
    /**
     * Each ring picks its petal fills between its two shades, and the pairs get lighter toward the
     * centre.
     */
    public static final int[][] SHADES = { { 0xffe5600a, 0xfff0800e }, { 0xfff0800e, 0xfff79a16 },
            { 0xfff9a31b, 0xffffb524 }, { 0xffffb524, 0xffffc63e } };

    /**
     * Filled once by the constructor with COUNT[ring] entries per ring: petals holds the outlines,
     * angles the centre-line heading of each petal in degrees, and colors and edges the fill and
     * stroke colours.
     */
    public final Path[][] petals = new Path[4][];
    public final float[][] angles = new float[4][];
    public final int[][] colors = new int[4][], edges = new int[4][];
    public final float[] shadowR = new float[4];
    public final Paint[] shadowPaints = new Paint[4];
    public final Path core = new Path();
    /**
     * Nine seed dots stored as x,y pairs, so entry 2k is an x and entry 2k+1 its y.
     */
    public final float[] seeds = new float[18];
    public final Paint fill, edge, coreFill, coreEdge, seedPaint;
    public final Paint[] paints;
    public final float density;
    /**
     * Applied in draw through a layer, not through the paints.
     */
    public int alpha = 255;
    public boolean reduced;
    public final ValueAnimator animator;
    /**
     * rotation is in degrees and is reduced modulo 360 only when drawn.
     */
    public double rotation, from, target;

    public MarigoldDrawable(float density) {
        this.density = density;
        // Every later call on random shapes the result in sequence, so adding, removing or
        // reordering a draw changes every petal and the core after it.
        Random random = new Random(452570L); // fixed seed: the flower looks the same every time
        for (int ring = 0; ring < 4; ring++) {
            int count = COUNT[ring];
            Path[] outlines = this.petals[ring] = new Path[count];
            float[] heading = this.angles[ring] = new float[count];
            int[] fillColor = this.colors[ring] = new int[count];
            int[] edgeColor = this.edges[ring] = new int[count];
            // Offsets each ring by 180/count × ring degrees plus up to ±4 degrees of jitter, so
            // adjacent rings interleave; ring 1, with 11 petals, starts near 16.4 degrees.
            float stagger = 180f / count * ring + (random.nextFloat() - 0.5f) * 8f;
            float mix = ring == 0 ? 0.55f : 0.45f;
            for (int petal = 0; petal < count; petal++) {
                // Petal centre angle in degrees: even spacing of 360/count plus up to ±5 degrees
                // of jitter; in ring 0, petal 1 sits near 27.7 degrees past the stagger.
                float center = (random.nextFloat() - 0.5f) * 10f + (petal * 360f / count + stagger);
                float tip = RADIUS[ring] * (0.96f + random.nextFloat() * 0.04f);
                float base = 0.25f * tip;
                // Half-width of the petal in radians, 1.18 to 1.33 times half the spacing π/count,
                // so neighbouring petals overlap instead of leaving gaps.
                float reach = (1.18f + random.nextFloat() * 0.15f) * (float) (Math.PI / count);
                int lobes = 3 + random.nextInt(2);
                Path shape = new Path();
                float c = (float) Math.toRadians(center);
                // The outline starts at a quarter of the tip radius and curves out to 0.86 of the
                // tip at the left edge c - reach. It then runs the scallops and comes back the
                // same way to the base.
                shape.moveTo(px(base, c - 0.35f * reach), py(base, c - 0.35f * reach));
                shape.quadTo(px(tip * 0.62f, c - reach - 0.08f * reach),
                        py(tip * 0.62f, c - reach - 0.08f * reach), px(tip * 0.86f, c - reach),
                        py(tip * 0.86f, c - reach));
                int segments = lobes * 2;
                // Each odd p puts a control point at or just beyond the tip radius at fraction
                // p/segments of the span, and ends at (p+1)/segments slightly inside it. With 3
                // lobes the ends land at 2/6, 4/6 and 6/6, and the last end is pinned to 0.86 of
                // the tip to mirror the starting shoulder.
                for (int p = 1; p < segments; p += 2) { // scalloped outer edge
                    float d = c - reach + (c + reach - (c - reach)) * p / segments
                            + (random.nextFloat() - 0.5f) * reach * 0.12f;
                    float ni = c - reach + (c + reach - (c - reach)) * (p + 1) / segments;
                    float o = tip * (1.00f + 0.06f * random.nextFloat());
                    float iq = tip * (p + 1 == segments ? 0.86f : 0.83f + 0.06f * random.nextFloat());
                    shape.quadTo(px(o, d), py(o, d), px(iq, ni), py(iq, ni));
                }
                shape.quadTo(px(tip * 0.62f, c + reach + 0.08f * reach),
                        py(tip * 0.62f, c + reach + 0.08f * reach), px(base, c + 0.35f * reach),
                        py(base, c + 0.35f * reach));
                shape.close();
                outlines[petal] = shape;
                heading[petal] = center;
                fillColor[petal] = lerp(SHADES[ring][0], SHADES[ring][1], random.nextFloat());
                // The stroke colour is the fill pulled toward dark brown, by 55% for the outer
                // ring and 45% for the others.
                edgeColor[petal] = lerp(fillColor[petal], 0xff6e2400, mix);
            }
        }
        // The path starts on the inner radius 2.436 at angle 0. Each odd step adds one bulge, with
        // its control point up to 6% past 2.9 and its end two steps on, back at 2.436; even steps
        // add nothing. That makes 18 bulges, and step 35 ends at 2π where the path began.
        for (int i = 0; i <= 36; i++) { // wavy disc: odd steps bulge outward
            float angle = (float) (i * Math.PI / 18);
            float radius = i % 2 == 1 ? 2.9f * (1.0f + 0.06f * random.nextFloat()) : 2.436f;
            if (i == 0) core.moveTo(px(radius, angle), py(radius, angle));
            else if (i % 2 == 1)
                core.quadTo(px(radius, angle), py(radius, angle), px(2.436f, (float) ((i + 1) * Math.PI / 18)),
                        py(2.436f, (float) ((i + 1) * Math.PI / 18)));
        }
        core.close();
        double lap = (3 - Math.sqrt(5)) * Math.PI; // golden-angle (Vogel) spiral for the seeds
        for (int seed = 0; seed < this.seeds.length / 2; seed++) {
            // Radius grows with the square root of the index, which keeps the dots evenly spread:
            // seed 0 lands at about 0.44 and seed 8 at about 1.81, inside the core's 2.436 inner
            // radius.
            float radius = 0.62f * (float) Math.sqrt(seed + 0.5);
            float angle = (float) (lap * seed);
            this.seeds[seed * 2] = px(radius, angle);
            this.seeds[seed * 2 + 1] = py(radius, angle);
        }
        fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        // Stroke widths are in viewport units and scale with the canvas in draw.
        edge.setStrokeWidth(0.30f);
        edge.setStrokeJoin(Paint.Join.ROUND);
        for (int ring = 0; ring < 4; ring++) {
            // Each ring's shadow starts fading at the next inner ring's radius, or at the core's
            // bulge radius 2.9 for the innermost ring.
            float outer = ring + 1 < 4 ? RADIUS[ring + 1] : 2.9f;
            float reach = DesktopMode.lerp(RADIUS[ring], outer, 0.6f, outer);
            // The gradient stays dark out to the radius outer and fades to clear at reach. Its
            // stop positions must rise, so reach has to be at least outer to keep stop at or below
            // 1.
            float stop = outer / reach;
            this.shadowR[ring] = reach;
            this.shadowPaints[ring] = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Centred a little right of and below the flower's centre, so the shadow falls down
            // and to the right.
            this.shadowPaints[ring].setShader(new RadialGradient(12.35f, 12.45f, reach,
                    new int[] { 0x805a1e00, 0x805a1e00, 0x665a1e00, 0x005a1e00 },
                    new float[] { 0f, 0.9f * stop, stop, 1f }, Shader.TileMode.CLAMP));
        }
        coreFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        coreFill.setShader(new RadialGradient(11.3f, 11.3f, 3.6f,
                new int[] { 0xffe0821a, 0xffb04e08, 0xff7a3004 }, new float[] { 0f, 0.5f, 1f }, Shader.TileMode.CLAMP));
        (coreEdge = new Paint(Paint.ANTI_ALIAS_FLAG)).setStyle(Paint.Style.STROKE);
        coreEdge.setStrokeWidth(0.30f);
        coreEdge.setStrokeJoin(Paint.Join.ROUND);
        coreEdge.setColor(0xff5c2403);
        seedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        seedPaint.setColor(0xffffb84a);
        // Collects all nine paints so that setColorFilter reaches each of them. draw resets the
        // fill and edge colours for every petal, but a filter set on those paints stays.
        paints = new Paint[9];
        System.arraycopy(shadowPaints, 0, paints, 0, 4);
        paints[4] = fill;
        paints[5] = edge;
        paints[6] = coreFill;
        paints[7] = coreEdge;
        paints[8] = seedPaint;
        // On each frame rotation becomes from + (target - from) × the decelerated fraction and the
        // drawable is invalidated, so from and target are read on every update.
        animator = ValueAnimator.ofFloat(0, 1).setDuration(900);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(animation -> {
            rotation = from + (target - from) * (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    /**
     * The focus listener for the button that shows this flower: each focus gain turns it a further
     * 60 degrees. The caller chains it after the button's own listener.
     */
    public View.OnFocusChangeListener attach(TextView button) {
        return new FocusGainListener(null, new SharedTask(this, 4));
    }

    /**
     * Converts polar to viewport coordinates around (12,12), with the radius in units and the
     * angle in radians; y grows downward, so positive angles turn clockwise on screen.
     */
    public static float px(float radius, float angle) {
        return 12f + radius * (float) Math.cos(angle);
    }

    public static float py(float radius, float angle) {
        return 12f + radius * (float) Math.sin(angle);
    }

    /**
     * Blends each RGB channel linearly and truncates the result, always returning full alpha
     * whatever the input alphas are. A blue channel going from 0 to 255 at t = 0.5 gives 127.
     */
    public static int lerp(int start, int end, float t) {
        int a = (start >> 16) & 255, b = (start >> 8) & 255, c = start & 255;
        return 0xff000000 | ((int) (a + (((end >> 16) & 255) - a) * t) << 16)
                | ((int) (b + (((end >> 8) & 255) - b) * t) << 8) | (int) (c + ((end & 255) - c) * t);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Uses the shorter side so the 24-unit square fits and is centred: bounds of 96×64 give a
        // scale of about 2.67 and a 16-pixel margin left and right.
        float scale = Math.min(bounds.width(), bounds.height()) / 24f;
        // With partial alpha the whole flower goes into one layer that fades as a unit, so
        // overlapping petals don't show through each other; restoreToCount(saved) later pops this
        // level and all above it.
        int saved = alpha < 255 ? canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha)
                : canvas.save();
        canvas.clipRect(bounds);
        canvas.translate(bounds.exactCenterX() - 12f * scale, bounds.exactCenterY() - 12f * scale);
        canvas.scale(scale, scale);
        for (int ring = 0; ring < 4; ring++) {
            // Inner rings spin faster by their SPIN factor. Taking the modulo 360 on the double
            // before the float cast keeps precision as rotation grows.
            float turn = (float) (rotation * SPIN[ring] % 360);
            canvas.save();
            canvas.rotate(turn, 12f, 12f);
            Path[] ringPetals = petals[ring];
            for (int petal = 0; petal < ringPetals.length; petal++) {
                // facing is 1 when the petal's current heading points at 225 degrees, up and to
                // the left on screen, and -1 when it points the other way. Lit petals blend up to
                // 30% toward pale yellow, shaded ones up to 24% toward deep orange. A heading plus
                // turn of 45 degrees gives -1, full shading.
                float facing = (float) Math.cos(Math.toRadians(angles[ring][petal] + turn - 225f));
                int c = colors[ring][petal];
                fill.setColor(
                        facing >= 0 ? lerp(c, 0xffffe9a6, facing * 0.3f) : lerp(c, 0xffa43e00, -facing * 0.24f));
                canvas.drawPath(petals[ring][petal], fill);
                edge.setColor(edges[ring][petal]);
                canvas.drawPath(petals[ring][petal], edge);
            }
            canvas.restore();
            // Drawn after restore, so the shadow stays put while the petals turn. It darkens this
            // ring's petals near the next ring, and that ring then covers the shadow's dark
            // centre.
            canvas.drawCircle(12.35f, 12.45f, shadowR[ring], shadowPaints[ring]);
        }
        canvas.save();
        // The core and its seeds turn 1.2 times as far as rotation.
        canvas.rotate((float) (rotation * 1.2f % 360), 12f, 12f);
        canvas.drawPath(core, coreFill);
        canvas.drawPath(core, coreEdge);
        for (int i = 0; i < seeds.length; i += 2) {
            canvas.drawCircle(seeds[i], seeds[i + 1], 0.26f, seedPaint);
        }
        canvas.restore();
        canvas.restoreToCount(saved);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int value) {
        // Skips invalidation when the alpha has not changed.
        if (alpha == value)
            return;
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        for (Paint p : paints)
            p.setColorFilter(filter);
        invalidateSelf();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // One viewport unit per dp, so the intrinsic size is 24 dp.
        return Math.round(24 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(24 * density);
    }
}
