package com.daldano.tv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helpers addressed by the launcher settings code and by interpolation callers.
 */
public abstract class DesktopMode {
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
    public static int current(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("launcher_settings", Context.MODE_PRIVATE);
        String mode = prefs.getString("desktop_mode", "simple");
        // A missing key falls back to "simple", so any value other than "pond" gives 1.
        return "pond".equals(mode) ? 2 : 1;
    }

    /**
     * Returns the settings title string resource for the active launcher mode.
     */
    public static int settingsTitle(Context context) {
        return current(context) == 2 ? R.string.pond_settings : R.string.launcher_settings;
    }
    /**
     * Example: target=3, from=1, amount=2, start=5 gives (3-1)*2+5 = 9.
     */
    public static float lerp(float target, float from, float amount, float start) {
        return (target - from) * amount + start;
    }

}
