/*
 * Handles the platform's callbacks for one hotspot network request and writes the outcome into
 * shared fields of the WifiHotspotController it was built with. On success it stores the network
 * and SSID before binding and notifying. When the network is unavailable it resets the connect
 * state and fails the waiting callers. When the stored network is lost it undoes the binding.
 */
package wifi.transfer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.lorralia.blesdk.wifi.WifiHotspotController;

/**
 * The hotspot request's callback: binds the process to the network when it comes up and answers
 * every queued connect caller; a loss of the bound network goes to the controller's LostListener.
 */
public final class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final WifiHotspotController controller;
    public final String ssid;

    public HotspotNetworkCallback(WifiHotspotController controller, String ssid) {
        this.controller = controller;
        this.ssid = ssid;
    }

    @Override
    public final void onAvailable(Network network) {
        WifiHotspotController c = this.controller;
        Log.d("LORRALIA_WIFI", "hotspot available " + this.ssid + " net=" + network);
        // The network and SSID are stored first, so reaffirmProcessBind and the success notice
        // below run with the controller already pointing at this network.
        c.boundNetwork = network;
        c.boundSsid = this.ssid;
        c.reaffirmProcessBind();
        // keepAlive also ends the in-progress state, so a later connect can start.
        c.keepAlive();
        WifiHotspotController.notifyAllSuccess(c, this.ssid);
    }

    @Override
    public final void onUnavailable() {
        WifiHotspotController c = this.controller;
        Log.w("LORRALIA_WIFI", "hotspot unavailable " + this.ssid);
        // The reset holds the pendingCallbacks monitor, so code that synchronizes on that list
        // sees connecting and pendingSsid change together. The failure notice is sent after the
        // lock is released.
        synchronized (c.pendingCallbacks) {
            c.connecting = false;
            c.pendingSsid = null;
        }
        c.notifyAllFailure("热点不可用：" + this.ssid);
    }

    @Override
    public final void onLost(Network network) {
        WifiHotspotController c = this.controller;
        // Only a loss of the currently bound network counts; a loss of any other network leaves
        // the binding alone.
        if (!network.equals(c.boundNetwork)) return;
        Log.w("LORRALIA_WIFI", "hotspot lost " + this.ssid);
        c.boundNetwork = null;
        c.boundSsid = null;
        c.unbindProcessNetwork();
        // The listener is optional: with none set, the unbinding still happens but no one is told.
        if (c.lostListener != null) c.lostListener.onLost();
    }
}
