package com.daldano.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app-wide screen-on receiver of the standby exit (kind 0, the only kind): it brings the
 * home-key service back once the screen is on.
 */
public final class StandbyReturnReceiver extends BroadcastReceiver {

    public final int kind; private final Context app;
    public StandbyReturnReceiver(Context app, int kind) { this.kind = kind; this.app = app; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())) return;
        // Unregistered and cleared first, so ensureHomeKey can register a fresh one if the screen
        // goes off again before it runs.
        if (Sky.screenOn == this) Sky.screenOn = null;
        try {
            app.unregisterReceiver(this);
        } catch (RuntimeException ignored) {
        }
        Sky.ensureHomeKey(app);
    }

}
