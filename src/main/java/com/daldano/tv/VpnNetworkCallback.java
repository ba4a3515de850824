package com.daldano.tv;

import android.net.ConnectivityManager;
import android.net.Network;

/** Watches VPN networks; the pills are refreshed on the handler, as for the default network. */
public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final /* synthetic */ MainActivity this$0;

    public VpnNetworkCallback(MainActivity mainActivity) {
        super();
        this.this$0 = mainActivity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        this.this$0.handler.post(new MainActivityTask(this.this$0, 5));
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        this.this$0.handler.post(new MainActivityTask(this.this$0, 5));
    }
}
