/*
 * Handles dialog dismissal, with the behavior chosen by kind. Kind 0 clears
 * ChildSettingsActivity.passwordDialog so a later onResume can open a new PIN dialog. Kind 1
 * returns focus to a TextView. Any other kind refocuses a View when it is not null.
 */
package com.daldano.tv;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

// Dismiss listeners shared by several settings screens, chosen by kind.
public final class PinOrFocusDismissListener implements DialogInterface.OnDismissListener {
  public final int kind;

  public final KeyEvent.Callback target;

  public PinOrFocusDismissListener(KeyEvent.Callback callback, int kind) {
    this.kind = kind;
    this.target = callback;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    KeyEvent.Callback callback = target;
    switch (kind) {
      case 0:
        ((ChildSettingsActivity) callback).passwordDialog = null;
        return;
      case 1:
        {
          ((TextView) callback).requestFocus();
          return;
        }
      default:
        {
          View view = (View) callback;
          if (view != null) view.requestFocus();
          return;
        }
    }
  }
}
