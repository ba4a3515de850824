/*
 * Maps one item to a value picked by kind: an entry's label, a file's name for any kind past 2, or
 * for kinds 1 and 2 a new Press that ignores the item.
 */
package com.daldano.tv;

import java.io.File;
import java.util.function.Function;

public final class KeyFunction implements Function {
    public final int kind;

    public KeyFunction(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Function
    public final Object apply(Object item) {
        switch (this.kind) {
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
