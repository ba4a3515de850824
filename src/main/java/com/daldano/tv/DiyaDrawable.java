package com.daldano.tv;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Placeholder art for the festive diya on the Wi-Fi pill: one solid deep-orange disc on a 24 dp
 * square. While started it flickers (the disc wavers in size); in reduced motion it stands still.
 */
public final class DiyaDrawable extends Drawable {

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final float density;
  // One flicker loop every 1.4 s, repeated until stop(); the value scales the disc.
  public final ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.8f, 1f);
  public boolean reduced;
  // True between start() and stop(), so kick() knows whether the flicker should run.
  public boolean running;

  public DiyaDrawable(float density) {
    this.density = density;
    paint.setColor(0xFFFF6D00);
    animator.setDuration(1_400);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.addUpdateListener(animation -> invalidateSelf());
  }

  /** Starts the flicker; in reduced motion the disc only stands lit. */
  public void start() {
    running = true;
    kick();
  }

  public void stop() {
    running = false;
    animator.cancel();
  }

  /** Puts the disc back at rest at once. */
  public void snap() {
    animator.cancel();
    invalidateSelf();
  }

  /** Restarts the flicker while running outside reduced motion, else stills it. */
  public void kick() {
    if (reduced || !running) animator.cancel();
    else animator.start();
    invalidateSelf();
  }

  @Override public void draw(Canvas canvas) {
    float scale = animator.isRunning() ? (float) animator.getAnimatedValue() : 1f;
    canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), 8f * density * scale, paint);
  }

  @Override public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
    invalidateSelf();
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  /** 24 dp, like the bell and the marigold. */
  @Override public int getIntrinsicWidth() { return Math.round(24f * density); }
  @Override public int getIntrinsicHeight() { return Math.round(24f * density); }
}
