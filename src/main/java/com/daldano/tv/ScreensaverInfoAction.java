/*
 * Runnable for the info overlay whose kind selects the step: kind 0 stops the clock tick and fades
 * the view out over 600 ms, then runs a kind 1 action; any other kind hides the view and clears
 * its description at once. With animators disabled, kind 0 hides immediately as well.
 */
package com.daldano.tv;

import android.animation.ValueAnimator;
import android.view.View;

/** Hides the screensaver info, fading it out when animations are enabled. */
final class ScreensaverInfoAction implements Runnable {
    private final int kind;
    private final ScreensaverInfo target;
    ScreensaverInfoAction(ScreensaverInfo info, int kind) { this.kind = kind; this.target = info; }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                target.removeCallbacks(target.tick);
                if (ValueAnimator.areAnimatorsEnabled()) {
                    target.animate().alpha(0f).setDuration(600)
                        .withEndAction(new ScreensaverInfoAction(target, 1)).start();
                }
                else { target.setVisibility(View.INVISIBLE); target.setContentDescription(null); }
            }
            default -> { target.setVisibility(View.INVISIBLE); target.setContentDescription(null); }
        }
    }
}
