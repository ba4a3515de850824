/*
 * Draws a source-input icon designed on a 28-by-28 grid, scaled into whatever bounds it is given,
 * then overlays a two-circle badge in the lower-right corner. The inner dot's alpha follows a sine
 * of the animator's phase. The constructor sets up a 1.6-second, linear, endlessly repeating
 * 0-to-1 animator that stores each value in phase and invalidates. Nothing here starts the
 * animator, so the dot pulses only once a caller starts it. setAlpha drives both the icon and the
 * badge.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A source-input glyph with a small badge whose dot pulses while the
 * animator runs.
 */
public final class InputSignalDrawable extends Drawable {

    /** Intrinsic edge: 18.2 times the given scale. */
    public final int size;
    public final Drawable input;
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InputSignalDrawable(Context context, float scale) {
        // mutate() gives this drawable its own state, so the alpha and colour filter set below do
        // not spill onto other users of the same icon resource.
        input = context.getDrawable(R.drawable.ic_input).mutate();
        // Rounded to whole pixels; for example a scale of 2 gives 36.4, which becomes 36.
        size = Math.round(18.2f * scale);
        animator.setDuration(1600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    public float phase;
    public int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 28-unit design grid onto the bounds; 56-pixel bounds give a factor of 2, so the
        // badge centre at 23 lands at 46.
        canvas.scale(getBounds().width() / 28f, getBounds().height() / 28f);
        input.setBounds(0, 0, 28, 28);
        input.draw(canvas);

        // Badge dot in the icon's bottom-right corner; it breathes with the
        // animator's phase.
        badge.setColor(0xFF17212B);  // cutout ring over the icon
        badge.setAlpha(alpha);
        canvas.drawCircle(23f, 23f, 3.6f, badge);
        badge.setColor(0xFF56D998);
        // The dot's alpha swings between 0.6 and 1.0 of the overall alpha. With alpha 255, phase 0
        // gives 204, phase 0.25 gives 255 and phase 0.75 gives 153.
        badge.setAlpha(Math.round(alpha
                * (0.8f + 0.2f * (float) Math.sin(phase * Math.PI * 2f))));
        canvas.drawCircle(23f, 23f, 2.5f, badge);
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        input.setAlpha(alpha);
        invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        input.setColorFilter(filter);
        invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
}
