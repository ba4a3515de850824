/*
 * Handles dialog button clicks, with the behavior chosen by kind. Kind 0 retries
 * enableTimerService. Kind 1 opens the manual port dialog. Kind 2 opens system settings. Any other
 * kind turns on advanced effects in LauncherSettingsActivity. target must be the activity type
 * that the chosen kind casts to.
 */
package com.daldano.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

// Dialog button handlers for ChildSettingsActivity and LauncherSettingsActivity, chosen by kind.
public final class LocalAdbFailureClick implements DialogInterface.OnClickListener {
  public final int kind;

  public final Activity target;

  public LocalAdbFailureClick(Activity activity, int kind) {
    this.kind = kind;
    this.target = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    Activity activity = target;
    switch (kind) {
      case 0:
        ((ChildSettingsActivity) activity).enableTimerService();
        return;
      case 1:
        ((ChildSettingsActivity) activity).localAdbConsent();
        return;
      case 2:
        {
          Context context = activity;
          // Tries accessibility settings first, then the general settings screen.
          String[] actions =
              new String[] {
                Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_SETTINGS
              };
          int index = 0;
          while (index < actions.length) {
            String action = actions[index];
            try {
              context.startActivity(new Intent(action));
            } catch (ActivityNotFoundException | SecurityException e) {
              Log.w("DaldaNoChildLock", "Settings unavailable: " + action);
              index++;
              continue;
            }
            return;
          }
          Toast.makeText(context, R.string.child_lock_settings_unavailable, Toast.LENGTH_LONG)
              .show();
          return;
        }
      default:
        {
          LauncherSettingsActivity launcher = (LauncherSettingsActivity) activity;
          // The field and the advanced_effects preference are both updated before changed and
          // refresh run.
          launcher.advancedEffects = true;
          launcher.choices.edit().putBoolean("advanced_effects", true).apply();
          launcher.changed();
          launcher.refresh();
          return;
        }
    }
  }
}
