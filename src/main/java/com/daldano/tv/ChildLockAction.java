package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;

public final class ChildLockAction implements Runnable {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ ChildLockAction(int i) {
        this.$r8$classId = i;
    }

    private final /* synthetic */ void settle() {
    }

    @Override
    public final void run() {
        // Case 0 does nothing. Case 1 runs Lunar.listener if set. Other values open the power
        // dialog through the running HomeKeyService, doing nothing when none runs.
        switch (this.$r8$classId) {
            case 0:
                break;
            case 1:
                Runnable runnable = Lunar.listener;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            default:
                AccessibilityService accessibilityService = HomeKeyService.running;
                if (accessibilityService != null) {
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                    return;
                }
                return;
        }
    }
}
