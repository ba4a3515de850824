/*
 * Turns an int into a value picked by kind: a new String array of that length, Lunar.decimal's
 * result, the number over 12 or over 60, or its plain decimal text.
 */
package com.daldano.tv;

import java.util.function.IntFunction;

public final class IntText implements IntFunction {
    public final int kind;

    public IntText(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.IntFunction
    public final Object apply(int i) {
        switch (this.kind) {
            case 0:
                return new String[i];
            case 1:
                return Lunar.decimal(i);
            case 2:
                return i + "/12";
            case 3:
                return i + "/60";
            default:
                return Integer.toString(i);
        }
    }
}
