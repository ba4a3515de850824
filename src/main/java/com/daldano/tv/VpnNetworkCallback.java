package com.daldano.tv;

import android.net.ConnectivityManager;
import android.net.Network;

/** Watches VPN networks; the pills are refreshed on the handler, as for the default network. */
public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public VpnNetworkCallback(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        this.activity.handler.post(new MainActivityTask(this.activity, 5));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        this.activity.handler.post(new MainActivityTask(this.activity, 5));
    }
}
