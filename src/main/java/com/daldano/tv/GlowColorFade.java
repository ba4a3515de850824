/*
 * Runnable that, when run, stores the ARGB blend of two colours at a fixed fraction (0 gives the
 * start colour, 1 the end) as the scene's glow colour and rebuilds the glow gradient from it.
 */
package com.daldano.tv;

import android.animation.ArgbEvaluator;

/** Sets the clock scene's glow to a blend between two colours. */
final class GlowColorFade implements Runnable {
    private final ClockScene scene;
    private final ArgbEvaluator argbEvaluator;
    private final float fraction;
    private final int startColor;
    private final int endColor;
    GlowColorFade(ClockScene scene, ArgbEvaluator evaluator, float fraction, int startColor, int endColor) {
        this.scene = scene;
        this.argbEvaluator = evaluator;
        this.fraction = fraction;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public void run() {
        scene.glowColor = (Integer) argbEvaluator.evaluate(fraction, startColor, endColor);
        // The blend's alpha is dropped, so the gradient again runs from a quarter-opaque centre
        // through a fainter ring to fully transparent, as the scene's constructor builds it.
        int rgb2 = scene.glowColor & 0x00FFFFFF;
        scene.glow.setColors(new int[]{0x40000000 | rgb2, 0x14000000 | rgb2, rgb2});
    }
}
