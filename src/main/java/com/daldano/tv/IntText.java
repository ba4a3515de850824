package com.daldano.tv;

import java.util.function.IntFunction;

public final class IntText implements IntFunction {
    public final int $r8$classId;

    public IntText(int classId) {
        this.$r8$classId = classId;
    }

    @Override // java.util.function.IntFunction
    public final Object apply(int i) {
        switch (this.$r8$classId) {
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
