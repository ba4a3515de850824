package com.daldano.tv;

/** Timing one remote button press, for telling a tap apart from a hold. */
public final class Press {

    /** Event time at which this button last went down, or -1 before its first press. */
    public long downAt = -1;
    /**
     * Event time of the last release, or -1 before the first; downAt > upAt marks a press in
     * progress.
     */
    public long upAt = -1;

    /** The posted task that fires the hold action once it has been held long enough. */
    public Runnable hold;

    /** Whether the hold action has fired, so the release must not fire the tap too. */
    public boolean fired;
}
