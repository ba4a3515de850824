/*
 * Shows the clock scene from dream_clock full screen as an activity, drawn over the home
 * wallpaper. The scene runs only between onResume and onPause, and any key release, any generic
 * motion or leaving the screen closes it with a fade.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ClockActivity extends Activity {
    public ClockScene scene;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dream_clock);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        scene = new ClockScene(getWindow().getDecorView());
        scene.useHomeWallpaper(this);
    }

    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override public final void onResume() { super.onResume(); scene.start(); }
    /**
     * Finishing on pause means the clock never waits in the back stack.
     */
    @Override public final void onPause() { scene.stop(); super.onPause(); finish(); }

    @Override public final void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is consumed, and only the release closes the screen.
        if (event.getAction() == KeyEvent.ACTION_UP) finish();
        return true;
    }

    @Override public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        finish(); return true;
    }
}
