package com.daldano.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Launches the package named by the "id" query parameter of the incoming link,
 * then closes itself.
 */
public class AppLaunchActivity extends Activity {

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The finally block finishes this activity on every path, including the early returns and
    // caught exceptions.
    try {
      // While the child lock is on, go home instead of launching anything.
      if (ChildLock.locked(this)) {
        startActivity(new Intent(this, MainActivity.class));
        return;
      }
      String id = launchId(getIntent().getData());
      // With no link or no id, nothing is launched and the activity still closes.
      if (id == null) return;

      // Prefer the leanback entry so TV-only apps actually start, and fall back to
      // the regular launch intent for the rest.
      Intent intent = getPackageManager().getLeanbackLaunchIntentForPackage(id);
      if (intent == null) {
        intent = getPackageManager().getLaunchIntentForPackage(id);
      }
      if (intent != null) {
        // NEW_TASK starts the target in its own task instead of inside this one, which is
        // finishing.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Nothing launchable; just close.
    } finally {
      finish();
    }
  }

  /** Pulls the package id out of the link's "id" query parameter. */
  private static String launchId(Uri uri) {
    if (uri == null) return null;
    return uri.getQueryParameter("id");
  }
}
