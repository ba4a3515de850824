/*
 * Handles a long press on an app tile. With the tile menu enabled, it reports the tile's current
 * position to the main activity. Otherwise it opens the system app details screen for the entry's
 * package.
 */
package com.daldano.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class TileLongClickListener
    implements View.OnLongClickListener {
  public final AppAdapter adapter;
  public final AppAdapter.Holder holder;
  public final AppAdapter.Entry entry;

  public TileLongClickListener(
      AppAdapter adapter, AppAdapter.Holder holder, AppAdapter.Entry entry) {
    this.adapter = adapter;
    this.holder = holder;
    this.entry = entry;
  }

  @Override
  public final boolean onLongClick(View view) {
    if (adapter.tileMenu) {
      int bindingAdapterPosition = this.holder.getBindingAdapterPosition();
      // A position of -1 means the holder is no longer bound, so the press is dropped.
      if (bindingAdapterPosition != -1) {
        ((MainActivity) adapter.listener).onTileLongPress(view, bindingAdapterPosition);
      }
    } else {
      Intent intent =
          new Intent(
              "android.settings.APPLICATION_DETAILS_SETTINGS",
              Uri.parse("package:" + this.entry.pkg));
      // FLAG_ACTIVITY_NEW_TASK lets the start work even when ctx is not an activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // A device with no app details screen throws ActivityNotFoundException, which is ignored so
      // the press still counts as handled.
      try {
        adapter.ctx.startActivity(intent);
      } catch (ActivityNotFoundException ignored) {
      }
    }
    // Returns true on every path, so a long press never also fires a click.
    return true;
  }
}
