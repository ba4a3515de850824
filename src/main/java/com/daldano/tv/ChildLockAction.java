/*
 * Runs one of three fixed actions chosen by kind: 0 does nothing, 1 runs Lunar.listener when one
 * is set, and any other value asks the running HomeKeyService to open the power dialog. Cases 1
 * and other values do nothing when their static target is null.
 */
package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;

public final class ChildLockAction implements Runnable {
    public final int kind;

    public ChildLockAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                break;
            case 1:
                Runnable listener = Lunar.listener;
                if (listener != null) {
                    listener.run();
                    return;
                }
                return;
            default:
                AccessibilityService service = HomeKeyService.running;
                if (service != null) {
                    service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                    return;
                }
                return;
        }
    }
}
