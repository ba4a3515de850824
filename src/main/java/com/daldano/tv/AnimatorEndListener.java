package com.daldano.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator end listener shared by BellDrawable and AerialScreensaverActivity;
 * classId selects which target and behaviour an instance drives.
 */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
  public final Object owner;

  public AnimatorEndListener(Object owner, int classId) {
    this.classId = classId;
    this.owner = owner;
  }

  public final int classId;

  /**
   * Also fires after cancel(), so a cancelled bell still returns to rest. Any classId other than 0
   * is treated as the screensaver activity.
   */
  @Override
  public void onAnimationEnd(final Animator animation) {
    final Object objRef = this.owner;
    switch (this.classId) {
      case 0: {   // BellDrawable: back to rest
	final BellDrawable serviceBell = (BellDrawable) objRef;
	serviceBell.clapperAngle = 0f;
	serviceBell.angle = 0f;
	serviceBell.invalidateSelf();
	break;
      }
      default: {   // AerialScreensaverActivity: fade done
        ((AerialScreensaverActivity)objRef).finishWithoutAnimation();
        break;
      }
    }
  }
}
