package com.daldano.tv;

import android.os.SystemClock;

// Delayed home opening: kind 0 only while the power-on window is open, otherwise always.
public final class HomeKeyTask implements Runnable {

    private final int kind; private final HomeKeyService service;
    public HomeKeyTask(HomeKeyService service, int kind) { this.kind = kind; this.service = service; }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                // powerOnUntil is read at run time, so a key pressed during the 800 ms delay
                // cancels the opening.
                if (SystemClock.elapsedRealtime() < service.powerOnUntil)
                    service.openHome();
            } break;
            default: service.openHome();
        }
    }

}
