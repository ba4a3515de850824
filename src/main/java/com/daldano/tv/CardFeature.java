package com.daldano.tv;

/**
 * Module cards run each step through {@link Shamsi#run}, which holds the feature's static part:
 * the first failing step sets {@link Shamsi#broken} and switches cards off for the session.
 */
public final class CardFeature {
    private CardFeature() {}

    /** A single step that produces a result when run. */
    public interface Step {
        /**
         * The result is untyped, so callers cast it; run() can throw no checked exception.
         */
        Object run();
    }
}
