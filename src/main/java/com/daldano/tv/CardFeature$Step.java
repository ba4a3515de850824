package com.daldano.tv;

/** A single step that produces a result when run. */
public interface CardFeature$Step {
  /**
   * The result is untyped, so callers cast it; run() can throw no checked exception.
   */
  Object run();
}
