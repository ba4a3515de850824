/*
 * Runs one of two follow-ups on the UI thread, chosen by kind. Kind 0 finishes the background ADB
 * port read for ChildSettingsActivity. Any other kind moves CloudSettingsActivity's progress bar
 * to a fixed value. The port field holds either the detected port or the progress amount, and host
 * must be the activity type that kind casts to.
 */
package com.daldano.tv;

import android.app.Activity;

// Runnables for ChildSettingsActivity and CloudSettingsActivity, chosen by kind.
public final class AdbPortOrProgressTask implements Runnable {
  public final int kind;

  public final Activity host;

  public final int port;

  public AdbPortOrProgressTask(
      Activity activity, int port, int kind) {
    this.kind = kind;
    this.host = activity;
    this.port = port;
  }

  @Override
  public final void run() {
    Activity activity = host;
    switch (kind) {
      case 0:
        {
          ChildSettingsActivity childSettings = (ChildSettingsActivity) activity;
          // Cleared before the liveness checks, so the busy flag is released even when the screen
          // has gone; otherwise enableTimerService would keep returning early.
          childSettings.readingAdbPort = false;
          if (!childSettings.isDestroyed() && !childSettings.isFinishing() && childSettings.authorized && childSettings.resumed) {
            // A positive port starts local ADB directly, while zero or a negative value falls back
            // to the manual port dialog from localAdbConsent.
            if (port > 0) childSettings.startLocalAdb(port); else childSettings.localAdbConsent();
            childSettings.updateProtectionStatus();
          }
          return;
        }
      default:
        {
          CloudSettingsActivity cloudSettings = (CloudSettingsActivity) activity;
          if (!cloudSettings.isDestroyed()) {
            // Switched to determinate mode first so the progress value is actually drawn.
            cloudSettings.progress.setIndeterminate(false);
            cloudSettings.progress.setProgress(port);
          }
          return;
        }
    }
  }
}
