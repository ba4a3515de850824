package com.daldano.tv;

import android.view.View;

/**
 * One click listener for three targets. kind picks the behaviour, so the object passed in
 * must have the type that case casts it to.
 */
public final class LibraryOrCloseClickListener
    implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public LibraryOrCloseClickListener(
      Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        ((MainActivity) ((AppAdapter) target).listener).onLibraryRequested();
        break;
      case 1:
        ((ChildPinDialog) target).cancel();
        break;
      default:
        QuickSettingsActivity quickSettingsActivity = (QuickSettingsActivity) target;
        quickSettingsActivity.finish();
        break;
    }
  }
}
