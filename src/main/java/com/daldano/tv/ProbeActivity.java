package com.daldano.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Runs a one-off wallpaper render probe on its own surface once the window is up.
 */
public class ProbeActivity extends Activity {

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Posting runs the probe on a later main-thread turn instead of inside onCreate.
        getWindow().getDecorView().post(this::runProbe);
    }

    private void runProbe() {
        final SurfaceView sv = new SurfaceView(this);
        setContentView(sv);
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            private boolean started;
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
                // surfaceChanged can fire again on size or format changes. The flag makes the
                // warmup run only once per surface callback.
                if (started) return;
                started = true;
                Pond.probeWarmup(h.getSurface());
                // Then the probe closes itself, without an exit animation.
                sv.post(new SharedTask(ProbeActivity.this, 7));
            }
            @Override public void surfaceCreated(SurfaceHolder h) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) {}
        });
    }
}
