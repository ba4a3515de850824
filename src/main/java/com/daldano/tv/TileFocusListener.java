/*
 * Focus listener with three jobs chosen by kind. When an app tile gains focus, it clears the
 * pending library focus and hides the glass and hero views. Otherwise it scales a view slightly on
 * focus, or shows a text label only while its view has focus.
 */
package com.daldano.tv;

import android.view.View;
import android.widget.TextView;

public final class TileFocusListener
    implements View.OnFocusChangeListener {
  public final int kind;
  public final Object target;

  public TileFocusListener(
      Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    switch (kind) {
      case 0:
        AppAdapter appAdapter = (AppAdapter) target;
        if (hasFocus) {
          MainActivity mainActivity = (MainActivity) appAdapter.listener;
          // Only gaining focus acts here; losing focus changes nothing.
          mainActivity.libraryFocusPending = false;
          mainActivity.hideGlass();
          mainActivity.hideHero();
        }
        break;
      case 1:
        MainActivity activity = (MainActivity) target;
        // Scales to 1.04 while focused and back to 1.0 otherwise, over 90 ms when reduced motion
        // is on and 160 ms when it is off.
        view.animate()
            .scaleX(hasFocus ? 1.04f : 1.0f)
            .scaleY(hasFocus ? 1.04f : 1.0f)
            .setDuration(activity.reducedMotion ? 90L : 160L)
            .start();
        break;
      default:
        ((TextView) target).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        break;
    }
  }
}
