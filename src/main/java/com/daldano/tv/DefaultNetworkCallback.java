package com.daldano.tv;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final /* synthetic */ MainActivity this$0;
    public boolean lastValidated;

    public DefaultNetworkCallback(MainActivity mainActivity) {
        super();
        this.this$0 = mainActivity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        // Label updates are posted to the handler instead of being done inside the callback.
        this.this$0.handler.post(new MainActivityTask(this.this$0, 5));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Capability 16 is NET_CAPABILITY_VALIDATED. An update is posted only when the validated
        // state flips. While compactHeaderIcons is set, every change posts an update.
        boolean hasCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MainActivity mainActivity = this.this$0;
        if (hasCapability != this.lastValidated || mainActivity.compactHeaderIcons) {
            this.lastValidated = hasCapability;
            mainActivity.handler.post(new MainActivityTask(mainActivity, 5));
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        this.this$0.handler.post(new MainActivityTask(this.this$0, 5));
    }
}
