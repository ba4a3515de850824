/*
 * Turns each animator frame into a state change on the target, with the id fixed at construction
 * choosing how the target is cast and updated. Drawable cases store the new value and call
 * invalidateSelf so the next draw uses it, while the exit-fade case writes the window alpha. The
 * target must have the type its id casts to, or the first update throws ClassCastException.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.view.WindowManager;

/**
 * Animator update listener shared by several drawables and activities; classId
 * selects which target and behaviour an instance drives.
 */
public final class AnimatorUpdates implements ValueAnimator.AnimatorUpdateListener {
  public final Object target;

  public AnimatorUpdates(Object target, int classId) {
    this.target = target;
    this.classId = classId;
  }

  public final int classId;

  @Override public void onAnimationUpdate(ValueAnimator a) {
    final Object o = this.target;
    final ValueAnimator animator = a;
    final int id = this.classId;
    switch (id) {
      case 0: { // BellDrawable swing
        final BellDrawable serviceBell = (BellDrawable) o;
        final float elapsed = ((float) animator.getAnimatedValue()) * 1000f / 1000f;
        // The clapper follows the same swing slightly later and stays within 7° of the bell.
        serviceBell.angle = serviceBell.swing(elapsed);
        // The clapper samples the swing 0.055 of progress behind the bell, floored at 0 so swing()
        // never gets negative progress.
        final float clapper = serviceBell.swing(Math.max(0f, elapsed - 0.055f));
        // The clamp keeps it within 7° of the bell: if the bell is at 10 and the clapper at 20,
        // this gives max(3, min(17, 20)) = 17.
        serviceBell.clapperAngle = Math.max(serviceBell.angle - 7f, Math.min(serviceBell.angle + 7f, clapper));
        serviceBell.invalidateSelf();
        break;
      }
      case 1: // AerialScreensaverActivity exit fade
      {
        final WindowManager.LayoutParams attrs = ((AerialScreensaverActivity)o).getWindow().getAttributes();
        // The exit fade runs 1 to 0. A changed attributes object takes effect only once it is
        // passed back through setAttributes.
        attrs.alpha = ((Float) animator.getAnimatedValue()).floatValue();
        ((AerialScreensaverActivity)o).getWindow().setAttributes(attrs);
        break;
      }
      case 2: // InputSignalDrawable
      {
        InputSignalDrawable indicator = (InputSignalDrawable) o;
        indicator.phase = (float) animator.getAnimatedValue();
        indicator.invalidateSelf();
        break;
      }
      case 3: // MainActivity ambient colour
      {
        ((MainActivity)o).setAmbient((int) animator.getAnimatedValue());
        break;
      }
      default: { // MarigoldDrawable
        MarigoldDrawable marigold = (MarigoldDrawable) o;
        final double target = marigold.target;
        final double from = marigold.from;
        final double delta = target - from;
        final float fraction = (float) animator.getAnimatedValue();
        // This is a straight interpolation: from 30 to target 90 at fraction 0.5 gives 60.
        final double advanced = from + (delta * fraction);
        marigold.rotation = advanced;
        marigold.invalidateSelf();
        break;
      }
    }
  }
}
