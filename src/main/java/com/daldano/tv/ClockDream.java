/*
 * A screensaver that shows the same clock scene over the home wallpaper; being non-interactive, it
 * ends on input, and the scene runs only while dreaming.
 */
package com.daldano.tv;

import android.service.dreams.DreamService;

public class ClockDream extends DreamService {
    public ClockScene scene;

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        setContentView(R.layout.dream_clock);
        scene = new ClockScene(getWindow().getDecorView());
        scene.useHomeWallpaper(this);
    }

    @Override public final void onDreamingStarted() { super.onDreamingStarted(); scene.start(); }
    @Override public final void onDreamingStopped() { scene.stop(); super.onDreamingStopped(); }
    @Override public final void onDetachedFromWindow() {
        // Stops again on detach; the null check covers a detach before onAttachedToWindow created
        // the scene.
        if (scene != null) scene.stop();
        super.onDetachedFromWindow();
    }
}
