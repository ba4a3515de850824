package com.daldano.tv;

import java.util.function.IntFunction;

// Labels an index against twice the captured limit, e.g. "3/10".
public final class IndexLabel implements IntFunction {

    public final int limit;

    public IndexLabel(int limit) {
        this.limit = limit;
    }

    @Override
    public final Object apply(int index) {
        // IntFunction is raw here, so the String returns as Object.
        return index + "/" + limit * 2;
    }
}
