package com.daldano.tv;

/** Duration state for metrics. */
public final class MetricsClock {
    /**
     * Set to elapsedRealtime() when counting starts; -1 while sharing is off.
     */
    public long tick;
    public long remainder;
}
