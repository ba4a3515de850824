package com.daldano.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class TileLongClickListener
    implements View.OnLongClickListener {
  public final AppAdapter f$0;
  public final AppAdapter.Holder f$1;
  public final AppAdapter.Entry f$2;

  public TileLongClickListener(
      AppAdapter appAdapter, AppAdapter.Holder holder, AppAdapter.Entry entry) {
    this.f$0 = appAdapter;
    this.f$1 = holder;
    this.f$2 = entry;
  }

  @Override
  public final boolean onLongClick(View view) {
    AppAdapter appAdapter = this.f$0;
    // With the tile menu on, a long press opens it at the holder's current position. -1 means the
    // holder is unbound, so nothing happens.
    if (appAdapter.tileMenu) {
      int bindingAdapterPosition = this.f$1.getBindingAdapterPosition();
      if (bindingAdapterPosition != -1) {
        ((MainActivity) appAdapter.listener).onTileLongPress(view, bindingAdapterPosition);
      }
    } else {
      // Otherwise it opens the system app details page for the package. A missing settings screen
      // is ignored.
      Intent intent =
          new Intent(
              "android.settings.APPLICATION_DETAILS_SETTINGS",
              Uri.parse("package:" + this.f$2.pkg));
      // FLAG_ACTIVITY_NEW_TASK
      intent.addFlags(268435456);
      try {
        appAdapter.ctx.startActivity(intent);
      } catch (ActivityNotFoundException ignored) {
      }
    }
    // The long press is always consumed, even when nothing opened.
    return true;
  }
}
