package com.daldano.tv;

import java.util.function.IntConsumer;

/**
 * IntConsumer that dispatches on $r8$classId. Case 1 is the interval row of the child settings
 * screen: f$0 is the ChildSettingsActivity, f$1 the minutes per button, and the value the clicked
 * button's index.
 */
public final class ChildLock$$ExternalSyntheticLambda0 implements IntConsumer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ ChildLock$$ExternalSyntheticLambda0(Object target, Object values, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = values;
    }

    @Override
    public final void accept(int value) {
        switch (this.$r8$classId) {
            case 1:
                // Saves the chosen interval in minutes; Shamsi.minutes normalizes it on read.
                ((ChildSettingsActivity) this.f$0).state.edit()
                        .putInt("minutes", ((int[]) this.f$1)[value]).apply();
                return;
            default:
                return;
        }
    }
}
