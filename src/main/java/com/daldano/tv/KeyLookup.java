package com.daldano.tv;

import android.view.KeyEvent;

import java.util.function.ToIntFunction;

public final class KeyLookup implements ToIntFunction {
    public final int kind;

    public KeyLookup(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object value) {
        // Kind 0 turns a KEYCODE_ name into its key code; any other kind reads a cue's seconds.
        switch (this.kind) {
            case 0:
                return KeyEvent.keyCodeFromString((String) value);
            default:
                return ((AerialCaptions.Cue) value).seconds;
        }
    }
}
