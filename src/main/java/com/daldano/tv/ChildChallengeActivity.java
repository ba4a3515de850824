package com.daldano.tv;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the child-lock challenge and finishes once the lock is no longer engaged.
 */
public final class ChildChallengeActivity extends Activity {

  public ChildLock lock;
  /** Player to resume once the challenge closes; empty for none. */
  public String resumePlayer = "";

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    lock = new ChildLock(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // If the lock is not engaged there is nothing to challenge, so close at once.
    if (!lock.showIfLocked()) finish();
  }

  @Override
  public void onPause() {
    // Dismissed while hidden; onResume shows it again if the lock is still engaged.
    lock.dismiss();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Hand the paused player back to the watch service, on its own thread.
    if (!resumePlayer.isEmpty()) {
      String player = resumePlayer;
      // Read once into a local so the null check and the posted call see the same service.
      ChildWatchService connected = ChildWatchService.connected;
      if (connected != null && !player.isEmpty()) {
        connected.handler.post(() -> connected.resume(player));
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back only works once the lock is open.
    if (!ChildLock.locked(this)) super.onBackPressed();
  }
}
