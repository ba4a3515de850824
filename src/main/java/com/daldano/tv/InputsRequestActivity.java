/*
 * Passes the view-inputs request on by starting MainActivity in a new task with the VIEW_INPUTS
 * action, then finishes at once without a layout of its own. Its base context carries the
 * launcher's chosen language.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Forwards the system's view-inputs request to the main activity. */
public class InputsRequestActivity extends Activity {

    @Override public void attachBaseContext(Context base) {
        super.attachBaseContext(LauncherLocale.wrap(base));
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class)
                .setAction("com.android.tv.action.VIEW_INPUTS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
