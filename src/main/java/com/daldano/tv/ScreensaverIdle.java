package com.daldano.tv;

/** Idle state of the ambient screensaver overlay and its deadline. */
public final class ScreensaverIdle {
    public long deadline;
    public boolean active;

    /** Returns the timeout in minutes, falling back to 2 for unsupported values. */
    public static int minutes(int value) {
        // Only 0, 2, 10 and 60 are kept; every other value, including negatives, becomes 2.
        return value == 0 || value == 2 || value == 10 || value == 60 ? value : 2;
    }
}
