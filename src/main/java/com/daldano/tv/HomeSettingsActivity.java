/*
 * Activity that opens the system home app settings with a long hint toast and closes itself at
 * once.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

// Opens the system home app settings with a hint, then finishes.
public class HomeSettingsActivity extends Activity {

    /**
     * The toast strings are resolved through the context from LauncherLocale.wrap.
     */
    @Override public final void attachBaseContext(Context base) { super.attachBaseContext(LauncherLocale.wrap(base)); }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            Toast.makeText(this, R.string.home_settings_help, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_LONG).show();
        } finally {
            // finish runs in finally, so the activity closes whether or not the settings screen
            // started.
            finish();
        }
    }

}
