package com.daldano.tv;

import android.view.KeyEvent;

import java.util.function.ToIntFunction;

public final class KeyLookup implements ToIntFunction {
    public final int classId;

    public KeyLookup(int classId) {
        this.classId = classId;
    }

    @Override
    public final int applyAsInt(Object obj) {
        // Id 0 turns a KEYCODE_ name into its key code; any other id reads a cue's seconds.
        switch (this.classId) {
            case 0:
                return KeyEvent.keyCodeFromString((String) obj);
            default:
                return ((AerialCaptions.Cue) obj).seconds;
        }
    }
}
