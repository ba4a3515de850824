package com.daldano.tv;

import java.io.File;
import java.util.function.Function;

public final class KeyFunction implements Function {
    public final int $r8$classId;

    public KeyFunction(int classId) {
        this.$r8$classId = classId;
    }

    @Override // java.util.function.Function
    public final Object apply(Object item) {
        switch (this.$r8$classId) {
            case 0:
                return ((AppAdapter.Entry) item).label;
            case 1:
                return new Press();
            case 2:
                return new Press();
            default:
                return ((File) item).getName();
        }
    }
}
