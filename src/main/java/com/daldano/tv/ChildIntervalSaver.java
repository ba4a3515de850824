package com.daldano.tv;

import java.util.function.IntConsumer;

/**
 * IntConsumer that dispatches on kind. Case 1 is the interval row of the child settings
 * screen: target is the ChildSettingsActivity, values the minutes per button, and the value the
 * clicked button's index.
 */
public final class ChildIntervalSaver implements IntConsumer {
    public final int kind;
    public final Object target;
    public final Object values;

    public ChildIntervalSaver(Object target, Object values, int kind) {
        this.kind = kind;
        this.target = target;
        this.values = values;
    }

    @Override
    public final void accept(int value) {
        switch (this.kind) {
            case 1:
                // Saves the chosen interval in minutes; Shamsi.minutes normalizes it on read.
                ((ChildSettingsActivity) this.target).state.edit()
                        .putInt("minutes", ((int[]) this.values)[value]).apply();
                return;
            default:
                return;
        }
    }
}
