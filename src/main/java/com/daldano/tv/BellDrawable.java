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
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Vector-drawn brass bell on a 24x24 grid. The bell and its clapper swing
 * separately about the crown when the animator runs.
 */
public final class BellDrawable extends Drawable {

  // Paths.

  public final Path body = new Path();        // the bell
  public final Path lip = new Path();         // the flared bottom wall
  public final Path lipTop = new Path();      // dark groove where the lip meets the body
  public final Path band1 = new Path();       // casting band (dark + light copy)
  public final Path band2 = new Path();
  public final Path sheen = new Path();       // long glossy side highlight
  // Crown above the body.
  public final RectF crown = new RectF(10.3f, 3.1f, 13.7f, 5.5f);

  // Paints.

  public final Paint bodyPaint;
  public final Paint lipPaint;
  public final Paint crownPaint;
  public final Paint outline;
  public final Paint groove;
  public final Paint bandDark;
  public final Paint bandLight;
  public final Paint sheenPaint;
  public final Paint loopDark;
  public final Paint loopBrass;
  public final Paint rodPaint;
  public final Paint ballPaint;
  public final Paint ballEdge;
  public final Paint[] paints;

  // Geometry below is in the 24x24 authoring grid, pivoting about the crown.

  // Rotation of the whole bell, in degrees.
  public float angle;
  public float amplitude;   // sine term of the swing
  public float startAngle;  // cosine term of the swing

  // Rotation of the clapper, kept within 7° of the bell.
  public float clapperAngle;

  /**
   * Geometry and gradient coordinates are in 24x24 grid units; draw() scales the canvas to the
   * bounds.
   */
  public boolean reduced;

  public final ValueAnimator animator;
  public final float density;

  public int direction = -1;
  /**
   * At 255 draw() uses a plain save with no offscreen layer.
   */
  public int alpha = 255;

  public BellDrawable(float density) {
    this.density = density;
    body.moveTo(9.8f, 5.0f);
    body.cubicTo(7.6f, 5.3f, 7.0f, 7.8f, 7.0f, 10.6f);
    body.cubicTo(7.0f, 13.6f, 6.6f, 15.6f, 5.3f, 16.9f);
    body.quadTo(5.0f, 17.5f, 5.5f, 18.0f);
    body.cubicTo(8.6f, 18.9f, 15.4f, 18.9f, 18.5f, 18.0f);
    body.quadTo(19.0f, 17.5f, 18.7f, 16.9f);
    body.cubicTo(17.4f, 15.6f, 17.0f, 13.6f, 17.0f, 10.6f);
    body.cubicTo(17.0f, 7.8f, 16.4f, 5.3f, 14.2f, 5.0f);
    body.quadTo(12.0f, 4.6f, 9.8f, 5.0f);
    body.close();

    lip.moveTo(5.3f, 16.9f);
    lip.quadTo(5.0f, 17.5f, 5.5f, 18.0f);
    lip.cubicTo(8.6f, 18.9f, 15.4f, 18.9f, 18.5f, 18.0f);
    lip.quadTo(19.0f, 17.5f, 18.7f, 16.9f);
    lip.cubicTo(15.4f, 17.7f, 8.6f, 17.7f, 5.3f, 16.9f);
    lip.close();
    lipTop.moveTo(5.3f, 16.9f);
    lipTop.cubicTo(8.6f, 17.7f, 15.4f, 17.7f, 18.7f, 16.9f);

    band1.moveTo(7.15f, 9.0f);
    band1.cubicTo(9.5f, 9.7f, 14.5f, 9.7f, 16.85f, 9.0f);
    band2.moveTo(6.8f, 14.9f);
    band2.cubicTo(9.2f, 15.7f, 14.8f, 15.7f, 17.2f, 14.9f);

    sheen.moveTo(9.2f, 6.2f);
    sheen.cubicTo(8.3f, 7.8f, 8.2f, 11.4f, 8.0f, 15.0f);

    // Horizontal brass ramp: dark edges, bright just left of centre.
    final int[] ramp = {0xFF6B430E, 0xFFB98424, 0xFFF0CF72, 0xFFD6A13A, 0xFF9C6A1A, 0xFF5C380A};
    // These stops are shared by all three linear gradients, so each colour array needs exactly six
    // entries.
    final float[] pos = {0f, 0.16f, 0.33f, 0.52f, 0.8f, 1f};
    bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bodyPaint.setShader(new LinearGradient(5f, 0f, 19f, 0f, ramp, pos, Shader.TileMode.CLAMP));
    lipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    lipPaint.setShader(new LinearGradient(4.8f, 0f, 19.2f, 0f,
        new int[] {0xFF7A4E12, 0xFFD9A43A, 0xFFFBE08A, 0xFFE3B04A, 0xFFA87420, 0xFF60400E}, pos,
        Shader.TileMode.CLAMP));
    crownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    crownPaint.setShader(new LinearGradient(crown.left, 0, crown.right, 0, ramp, pos,
        Shader.TileMode.CLAMP));
    outline = stroke(0xFF452A05, 0.55f);
    groove = stroke(0xFF5A3608, 0.35f);
    bandDark = stroke(0x995A3608, 0.38f);
    bandLight = stroke(0x66FFF2C0, 0.25f);
    sheenPaint = stroke(0xB3FFF4D2, 0.9f);
    loopDark = stroke(0xFF452A05, 1.15f);
    loopBrass = stroke(0xFFD6A13A, 0.55f);
    rodPaint = stroke(0xFF4E3208, 0.75f);
    ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The radial centre sits up and left of the ball's centre (12, 21.15), so the bright spot is
    // off-centre.
    ballPaint.setShader(new RadialGradient(11.6f, 20.7f, 1.7f,
        new int[] {0xFFF2D27A, 0xFFB07E22, 0xFF5A3A0A}, new float[] {0f, 0.55f, 1f},
        Shader.TileMode.CLAMP));
    ballEdge = stroke(0xFF3E2604, 0.4f);
    // setColorFilter reaches only the paints listed here, so any new Paint must be added.
    paints = new Paint[] {bodyPaint, lipPaint, crownPaint, outline, groove, bandDark, bandLight,
        sheenPaint, loopDark, loopBrass, rodPaint, ballPaint, ballEdge};

    // Progress runs 0 to 1 over 1000 ms and is passed to swing() as t.
    animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(1_000);
    animator.setInterpolator(new LinearInterpolator());
    // Each frame samples swing() for the bell and, slightly delayed, for the clapper;
    // the end listener puts both back at rest.
    animator.addUpdateListener(new AnimatorUpdates(this, 0));
    animator.addListener(new AnimatorEndListener(this, 0));
  }

  /**
   * The focus listener for the button that shows this bell: each focus gain swings it the other
   * way. The caller chains it after the button's own listener.
   */
  public View.OnFocusChangeListener attach(TextView button) {
    return new FocusGainListener(null, new SharedTask(this, 0));
  }

  public static Paint stroke(int color, float width) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(width);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    return p;
  }

  /** Damped swing angle at progress t (0..1), clamped to ±16°. */
  public float swing(float t) {
    // Envelope e^(-t/0.3) is 1 at t=0 and about 0.036 at t=1; 21.36283 rad is about 3.4
    // oscillations over the run. With startAngle 10, swing(0) is 10.
    float envelope = (float) Math.exp(-t / 0.30f);
    float value = envelope * (startAngle * (float) Math.cos(21.36283f * t)
        + amplitude * (float) Math.sin(21.36283f * t));
    // Smoothstep the final stretch down to rest.
    if (t > 0.85f) {
      // u goes 0 to 1 over t 0.85..1, and the factor 1 - smoothstep(u) is 0.5 at t=0.925 and 0 at
      // t=1, so the swing ends exactly at rest.
      float u = Math.min(1f, (t - 0.85f) / 0.15f);
      value *= 1f - u * u * (3f - 2f * u);
    }
    return Math.max(-16f, Math.min(16f, value));
  }

  @Override public void draw(Canvas canvas) {
    Rect b = getBounds();
    if (b.isEmpty()) return;
    // For example, 48x96 bounds give a scale of 2 px per unit, and the 48x48 grid is centred
    // vertically.
    float scale = Math.min(b.width(), b.height()) / 24f;
    // An offscreen layer only when translucent, so alpha applies to the bell as a whole.
    int layer = alpha < 255
        ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha)
        : canvas.save();
    // The clip keeps a swung bell from drawing outside its bounds.
    canvas.clipRect(b);
    canvas.translate(b.exactCenterX() - 12f * scale, b.exactCenterY() - 12f * scale);
    canvas.scale(scale, scale);
    // Clapper: rod and ball, rotating about the crown pivot.
    canvas.save();
    // Both parts pivot at (12, 1.3), just above the loop centred at y 2.35.
    canvas.rotate(clapperAngle, 12f, 1.3f);
    // The clapper is drawn first so the bell body covers the upper part of the rod.
    canvas.drawLine(12f, 8f, 12f, 20.1f, rodPaint);
    canvas.drawCircle(12f, 21.15f, 1.15f, ballPaint);
    canvas.drawCircle(12f, 21.15f, 1.15f, ballEdge);
    canvas.restore();
    // Bell: loop, crown and body, rotating about the same pivot.
    canvas.save();
    canvas.rotate(angle, 12f, 1.3f);
    canvas.drawCircle(12f, 2.35f, 1.0f, loopDark);
    canvas.drawCircle(12f, 2.35f, 1.0f, loopBrass);
    canvas.drawRoundRect(crown, 1.2f, 1.2f, crownPaint);
    canvas.drawRoundRect(crown, 1.2f, 1.2f, outline);
    canvas.drawPath(body, bodyPaint);
    canvas.drawPath(band1, bandDark);
    // The light copy of each band sits 0.38 units lower; the shift is undone so later paths stay
    // in place.
    canvas.translate(0, 0.38f);
    canvas.drawPath(band1, bandLight);
    canvas.translate(0, -0.38f);
    canvas.drawPath(band2, bandDark);
    canvas.translate(0, 0.38f);
    canvas.drawPath(band2, bandLight);
    canvas.translate(0, -0.38f);
    canvas.drawPath(lip, lipPaint);
    canvas.drawPath(lipTop, groove);
    // Shift the highlight slightly against the swing.
    float highlightShift = -angle * 0.035f;
    canvas.translate(highlightShift, 0);
    canvas.drawPath(sheen, sheenPaint);
    canvas.drawLine(7.0f, 17.55f, 8.6f, 17.95f, sheenPaint);
    canvas.translate(-highlightShift, 0);
    // The outline goes last so it stays on top of the lip and the highlight.
    canvas.drawPath(body, outline);
    canvas.restore();
    canvas.restoreToCount(layer);
  }

  @Override public void setAlpha(int a) {
    // An unchanged alpha causes no redraw.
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
    // Always translucent: the bell leaves transparent area around its shape.
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * The intrinsic size is 24 grid units in dp.
   */
  @Override public int getIntrinsicWidth() { return Math.round(24f * density); }
  @Override public int getIntrinsicHeight() { return Math.round(24f * density); }
}
