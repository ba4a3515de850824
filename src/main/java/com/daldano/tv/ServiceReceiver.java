/*
 * Broadcast receiver whose kind picks what it does to its owning HomeKeyService: after user unlock
 * it unregisters itself and loads the config, on screen off it disables the service for standby,
 * and on screen on it reopens the power-on window.
 */
package com.daldano.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

// Receivers of HomeKeyService: 0 user unlocked, 1 screen off (standby exit), 2 screen on.
public final class ServiceReceiver extends BroadcastReceiver {

    private final int kind; private final HomeKeyService owner;
    public ServiceReceiver(HomeKeyService owner, int kind) { this.kind = kind; this.owner = owner; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final HomeKeyService service = owner;
        switch (kind) {
            case 0: {
                // Unregistering first keeps a repeated unlock broadcast from loading the config
                // twice.
                if (service.unlockReceiver != null) {
                    service.unregisterReceiver(service.unlockReceiver);
                    service.unlockReceiver = null;
                }
                service.loadConfig();
            } break;
            case 1: {
                // steppingOut is set before disableSelf so onUnbind keeps the
                // accessibility_helpers record.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    service.steppingOut = true;
                    Context app = service.getApplicationContext();
                    if (Sky.screenOn == null) {
                        app.registerReceiver(Sky.screenOn = new StandbyReturnReceiver(app, 0),
                                new IntentFilter(Intent.ACTION_SCREEN_ON));
                    }
                    service.disableSelf();
                }
            } break;
            case 2: {
                // Opens a one-minute power-on window.
                service.powerOnUntil = SystemClock.elapsedRealtime() + 60_000;
                // Example: a screen-on at uptime 900000 ms sets the window end to 960000; with
                // powerOnAlways the task posted for 800 ms later finds it open and opens home.
                if (service.powerOnAlways) service.handler.postDelayed(new HomeKeyTask(service, 0), 800);
            }
        }
    }

}
