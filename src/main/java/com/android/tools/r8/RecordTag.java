package com.android.tools.r8;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldano.tv.R;

/**
 * Helpers addressed by the launcher settings code and by interpolation callers.
 */
public abstract class RecordTag {
    /**
     * Returns normally only for null; any non-null argument throws ClassCastException.
     */
    public static void m(Object object) {
        if (object != null)
            throw new ClassCastException();
    }

    /**
     * Returns the currently selected launcher mode (2 = Pond, otherwise 1).
     */
    public static int _current(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
        String mode = prefs.getString("desktop_mode", "simple");
        // A missing key falls back to "simple", so any value other than "pond" gives 1.
        return "pond".equals(mode) ? 2 : 1;
    }

    /**
     * Returns the settings title string resource for the active launcher mode.
     */
    public static int _settingsTitle(Context context) {
        return _current(context) == 2 ? R.string.pond_settings : R.string.launcher_settings;
    }
    /**
     * Example: t=3, d=1, dLength=2, mLength=5 gives (3-1)*2+5 = 9.
     */
    public static float m(float t, float d, float dLength, float mLength) {
        return (t - d) * dLength + mLength;
    }

}
