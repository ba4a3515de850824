package com.daldano.tv;

import android.content.SharedPreferences;

/**
 * Tunables for the Pond wallpaper, stored as plain ints. A stored value
 * outside an option's list falls back to its default.
 */
public enum PondOption {

    /**
     * The arguments are key, title, value label, default, and then the allowed values. Each
     * default is one of its own values.
     */
    COUNT("pond_count", R.string.pond_count,
            R.string.pond_count_value, 20, 10, 20, 30),
    SPEED("pond_speed", R.string.pond_speed,
            R.string.pond_speed_value, 100, 75, 100, 125),
    FPS("pond_fps", R.string.pond_fps,
            R.string.pond_fps_value, 30, 15, 20, 30),
    RESOLUTION("pond_resolution", R.string.pond_resolution,
            R.string.pond_resolution_value, 1080, 720, 1080);

    public final String key;
    public final int title;
    public final int valueLabel;
    public final int defaultValue;
    /** The allowed values, in ascending order. */
    public final int[] values;

    PondOption(String key, int title, int valueLabel, int defaultValue, int... values) {
        this.key = key;
        this.title = title;
        this.valueLabel = valueLabel;
        this.defaultValue = defaultValue;
        this.values = values;
    }

    public final int read(SharedPreferences p) {
        // Only an exact match is kept. A stored COUNT of 25 reads as 20.
        int v = p.getInt(key, defaultValue);
        for (int step : values) {
            if (v == step) return v;
        }
        return defaultValue; // unknown value -> fall back to the default
    }

    /** Stores the value under this option's key; read() still checks it against the list. */
    public final void write(SharedPreferences p, int value) {
        p.edit().putInt(key, value).apply();
    }
}
