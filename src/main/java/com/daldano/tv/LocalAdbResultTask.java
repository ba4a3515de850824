/*
 * Reports the result of a local ADB attempt on the UI thread. It refreshes the protection status
 * and, on failure, opens a dialog offering retry, port edit or system settings through
 * LocalAdbFailureClick kinds 0, 1 and 2. The dialog is stored in serviceDialog so onStop can
 * dismiss it. restored selects the restored message in place of the failed one.
 */
package com.daldano.tv;

import android.app.AlertDialog;
import android.widget.Toast;

public final class LocalAdbResultTask implements Runnable {
  public final ChildSettingsActivity activity;

  public final boolean success;

  public final boolean restored;

  public LocalAdbResultTask(
      ChildSettingsActivity activity, boolean success, boolean restored) {
    this.activity = activity;
    this.success = success;
    this.restored = restored;
  }

  @Override
  public final void run() {
    // A destroyed or finishing activity gets nothing. A stopped or unauthorized one still gets the
    // toast but no dialog or status update.
    if (activity.isDestroyed() || activity.isFinishing()) return;
    if (activity.authorized && activity.resumed) {
      activity.updateProtectionStatus();
      if (!success) {
        activity.serviceDialog =
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(R.string.child_adb_title)
                .setMessage(restored ? R.string.child_adb_restored : R.string.child_adb_failed)
                .setPositiveButton(
                    R.string.child_adb_retry,
                    new LocalAdbFailureClick(activity, 0))
                .setNeutralButton(
                    R.string.child_adb_port_edit,
                    new LocalAdbFailureClick(activity, 1))
                .setNegativeButton(
                    R.string.child_service_system,
                    new LocalAdbFailureClick(activity, 2))
                .create();
        activity.serviceDialog.show();
      }
    }
    Toast.makeText(
            activity,
            success
                ? R.string.child_adb_success
                : restored ? R.string.child_adb_restored : R.string.child_adb_failed,
            Toast.LENGTH_LONG)
        .show();
  }
}
