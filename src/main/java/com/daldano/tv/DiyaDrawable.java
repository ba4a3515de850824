package com.daldano.tv;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Vector-drawn clay oil lamp on a 24x24 grid. While started, its flame flickers and sways about
 * the wick; in reduced motion the flame stands still.
 */
public final class DiyaDrawable extends Drawable {

  public final Path bowl = new Path();    // the clay bowl with its pinched spout
  public final Path rim = new Path();     // the lighter rim across the top of the bowl
  public final Path flame = new Path();   // teardrop flame, tip up, base at the wick (0, 0)
  public final Path core = new Path();    // bright inner flame

  public final Paint bowlPaint;
  public final Paint rimPaint;
  public final Paint outline;
  public final Paint glowPaint;
  public final Paint flamePaint;
  public final Paint corePaint;
  public final Paint wickPaint;
  // setColorFilter reaches only the paints listed here, so any new Paint must be added.
  public final Paint[] paints;

  public final float density;
  public final ValueAnimator animator;
  public boolean reduced;
  // True between start() and stop(), so kick() knows whether the flicker should run.
  public boolean running;
  // Flicker progress, 0 to 1 per loop; 0 is the flame at rest.
  public float phase;
  public int alpha = 255;

  public DiyaDrawable(float density) {
    this.density = density;
    bowl.moveTo(3.2f, 14.6f);
    bowl.cubicTo(4.2f, 19.4f, 8.0f, 21.2f, 12.0f, 21.2f);
    bowl.cubicTo(16.4f, 21.2f, 19.6f, 19.0f, 20.6f, 15.6f);
    bowl.lineTo(22.4f, 13.2f);
    bowl.lineTo(18.4f, 14.4f);
    bowl.cubicTo(14.8f, 15.6f, 8.2f, 15.6f, 3.2f, 14.6f);
    bowl.close();

    rim.moveTo(3.2f, 14.6f);
    rim.cubicTo(8.2f, 15.6f, 14.8f, 15.6f, 18.4f, 14.4f);
    rim.lineTo(22.4f, 13.2f);
    rim.cubicTo(18.0f, 17.2f, 8.4f, 17.6f, 3.2f, 14.6f);
    rim.close();

    flame.moveTo(0f, 0f);
    flame.cubicTo(-2.6f, -0.2f, -2.4f, -4.2f, 0f, -8.6f);
    flame.cubicTo(2.4f, -4.2f, 2.6f, -0.2f, 0f, 0f);
    flame.close();
    core.moveTo(0f, -0.4f);
    core.cubicTo(-1.2f, -0.6f, -1.1f, -2.8f, 0f, -4.8f);
    core.cubicTo(1.1f, -2.8f, 1.2f, -0.6f, 0f, -0.4f);
    core.close();

    bowlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bowlPaint.setShader(new LinearGradient(0f, 14f, 0f, 21.2f,
        new int[] {0xFFC8642A, 0xFF9A4418, 0xFF5E260A}, new float[] {0f, 0.55f, 1f},
        Shader.TileMode.CLAMP));
    rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    rimPaint.setColor(0xFFE9A15A);
    outline = BellDrawable.stroke(0xFF3F1A06, 0.5f);
    glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // In grid units, centred on the flame.
    glowPaint.setShader(new RadialGradient(12f, 10.4f, 6.5f,
        new int[] {0x66FFC24A, 0x22FF9A2A, 0x00FF8A1A}, new float[] {0f, 0.6f, 1f},
        Shader.TileMode.CLAMP));
    flamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    flamePaint.setShader(new LinearGradient(0f, 0f, 0f, -8.6f,
        new int[] {0xFFE0501A, 0xFFFF9A1E, 0xFFFFD45A}, new float[] {0f, 0.45f, 1f},
        Shader.TileMode.CLAMP));
    corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    corePaint.setColor(0xFFFFF6D8);
    wickPaint = BellDrawable.stroke(0xFF2A1406, 0.7f);
    paints = new Paint[] {bowlPaint, rimPaint, outline, glowPaint, flamePaint, corePaint, wickPaint};

    // One flicker loop every 1.4 s, repeated until stop().
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(1_400);
    animator.setInterpolator(new LinearInterpolator());
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.addUpdateListener(animation -> {
      phase = (float) animation.getAnimatedValue();
      invalidateSelf();
    });
  }

  /** Starts the flicker; in reduced motion the flame only stands lit. */
  public void start() {
    running = true;
    kick();
  }

  public void stop() {
    running = false;
    animator.cancel();
  }

  /** Puts the flame back at rest at once. */
  public void snap() {
    animator.cancel();
    phase = 0f;
    invalidateSelf();
  }

  /** Brings the flicker in line with the running and reduced flags. */
  public void kick() {
    if (reduced || !running) animator.cancel();
    else if (!animator.isStarted()) animator.start();
    invalidateSelf();
  }

  @Override public void draw(Canvas canvas) {
    Rect b = getBounds();
    if (b.isEmpty()) return;
    float scale = Math.min(b.width(), b.height()) / 24f;
    int layer = alpha < 255
        ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha)
        : canvas.save();
    canvas.clipRect(b);
    canvas.translate(b.exactCenterX() - 12f * scale, b.exactCenterY() - 12f * scale);
    canvas.scale(scale, scale);
    // Two sines of different speed make the flicker look irregular; both are 0 at rest.
    double turn = phase * 2 * Math.PI;
    float stretch = 1f + 0.08f * (float) Math.sin(turn * 3) + 0.04f * (float) Math.sin(turn * 7);
    float sway = 4f * (float) Math.sin(turn * 2);
    canvas.drawCircle(12f, 10.4f, 6.5f, glowPaint);
    canvas.save();
    // The flame stands on the wick at the spout end of the rim and leans by up to 4 degrees.
    canvas.translate(12f, 13.8f);
    canvas.rotate(sway);
    canvas.scale(1f, stretch);
    canvas.drawPath(flame, flamePaint);
    canvas.drawPath(core, corePaint);
    canvas.restore();
    canvas.drawLine(12f, 13.6f, 12f, 15.0f, wickPaint);
    canvas.drawPath(bowl, bowlPaint);
    canvas.drawPath(rim, rimPaint);
    canvas.drawPath(bowl, outline);
    canvas.restoreToCount(layer);
  }

  @Override public void setAlpha(int a) {
    if (alpha == a) return;
    alpha = a;
    invalidateSelf();
  }

  @Override public int getAlpha() {
    return alpha;
  }

  @Override public void setColorFilter(ColorFilter f) {
    for (Paint p : paints) p.setColorFilter(f);
    invalidateSelf();
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  /** 24 grid units in dp, like the bell and the marigold. */
  @Override public int getIntrinsicWidth() { return Math.round(24f * density); }
  @Override public int getIntrinsicHeight() { return Math.round(24f * density); }
}
