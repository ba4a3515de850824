package com.daldano.tv;

import android.view.View;

/**
 * One click listener for three targets. $r8$classId picks the behaviour, so the object passed in
 * must have the type that case casts it to.
 */
public final class LibraryOrCloseClickListener
    implements View.OnClickListener {
  public final int $r8$classId;
  public final Object f$0;

  public LibraryOrCloseClickListener(
      Object target, int classId) {
    this.$r8$classId = classId;
    this.f$0 = target;
  }

  @Override
  public final void onClick(View view) {
    Object target = this.f$0;
    switch ($r8$classId) {
      case 0:
        ((MainActivity) ((AppAdapter) target).listener).onLibraryRequested();
        break;
      case 1:
        ((ChildPin$PinDialog) target).cancel();
        break;
      default:
        QuickSettingsActivity quickSettingsActivity = (QuickSettingsActivity) target;
        quickSettingsActivity.finish();
        break;
    }
  }
}
