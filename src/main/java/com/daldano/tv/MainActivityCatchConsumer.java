/*
 * Consumes fishing catches, with behaviour chosen by classId. With 0, the target is a MainActivity
 * and the payload is its SharedPreferences. It adds one to the stored catch count and adds the
 * catch's merit to the points total. It then toasts only while the header is resumed and the
 * activity is not destroyed. Any other classId treats the target as a PondSurface and posts the
 * catch to that view's thread, paired with the payload consumer.
 */
package com.daldano.tv;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.daldano.tv.pond.PondSurface;

public final class MainActivityCatchConsumer implements java.util.function.Consumer {
    public final KeyEvent.Callback target;
    public final java.lang.Object payload;
    public final int classId;

    public MainActivityCatchConsumer(KeyEvent.Callback target, java.lang.Object payload, int classId) {
        this.classId = classId;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void accept(java.lang.Object arg0) {
        java.lang.Object extraRef = payload;
        KeyEvent.Callback targetRef = target;
        int id = classId;
        com.daldano.tv.pond.FishingSession.Catch c = (com.daldano.tv.pond.FishingSession.Catch) arg0;
        switch (id) {
            case 0:
                {
                    MainActivity act = (MainActivity) targetRef;
                    SharedPreferences prefs = (SharedPreferences) extraRef;
                    // Missing keys count from 0; for example, 4 catches and 30 points plus a catch
                    // of merit 5 are stored as 5 and 35.
                    int total = prefs.getInt("pond_catches", 0) + 1;
                    int points = prefs.getInt("pond_points", 0) + c.merit;
                    // apply writes to disk asynchronously, so the caller is not blocked by the
                    // save.
                    prefs.edit().putInt("pond_catches", total)
                            .putInt("pond_points", points).apply();
                    // The toast is skipped when the activity is gone or its header is not resumed,
                    // yet the counters above are still saved.
                    if (act.headerResumed && !act.isDestroyed()) {
                        android.widget.Toast.makeText(act, R.string.pond_caught,
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            default:
                {
                    // Hand the catch over to the UI thread.
                    PondSurface act = (PondSurface) targetRef;
                    // In this branch the payload must be a MainActivityCatchConsumer. DeliverCatch
                    // carries it together with the catch.
                    act.post(new MainActivityDeferredActions.DeliverCatch(
                            (MainActivityCatchConsumer) extraRef, c));
                    return;
                }
        }
    }
}
