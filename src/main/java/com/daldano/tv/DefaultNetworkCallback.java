/*
 * Reacts to connectivity changes by posting a MainActivityTask with code 5 onto the activity's
 * handler, so the follow-up runs on that handler's thread and not on the callback's. Availability
 * and loss always post. Capability changes post only when the validated flag differs from the last
 * one seen, or when compactHeaderIcons is set.
 */
package com.daldano.tv;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    /**
     * The validated state last seen by onCapabilitiesChanged. It starts false, so the first
     * validated network always triggers a post.
     */
    public boolean lastValidated;

    public DefaultNetworkCallback(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        this.activity.handler.post(new MainActivityTask(this.activity, 5));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        boolean hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MainActivity mainActivity = this.activity;
        // Repeated capability callbacks with an unchanged validated state are filtered out to
        // avoid redundant posts, but compactHeaderIcons bypasses the filter.
        if (hasCapability != this.lastValidated || mainActivity.compactHeaderIcons) {
            this.lastValidated = hasCapability;
            mainActivity.handler.post(new MainActivityTask(mainActivity, 5));
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        this.activity.handler.post(new MainActivityTask(this.activity, 5));
    }
}
