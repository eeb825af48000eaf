/*
 * Connectivity callback shared by two kinds of owner, with mode choosing how target is cast. Mode
 * 0 serves a NetworkHoldController by recording and clearing its held network. Other modes serve a
 * ConnectivityListener by passing parsed capabilities to it and scheduling loss handling. A mode
 * that does not match target's type makes the casts throw. Capability changes are forwarded only
 * in mode 1.
 */
package wifi.transfer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import connectivity.ConnectivityListener;
import netinfo.NetworkCapabilityParser;
import app.ble.Task;

public final class NetworkBindCallback extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object target;

    public NetworkBindCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (this.mode) {
            case 0:
                ((NetworkHoldController) this.target).heldNetwork = network;
                Log.d(NetworkHoldController.TAG, "requestNetwork onAvailable held=" + network);
                return;
            default:
                // Reads the capabilities through the listener holder's ConnectivityManager,
                // because onAvailable does not carry them.
                ConnectivityListener connectivityListener = (ConnectivityListener) this.target;
                ConnectivityManager cm = connectivityListener.holder.connectivity;
                connectivityListener.onCapabilities(NetworkCapabilityParser.parse(cm.getNetworkCapabilities(network)));
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (this.mode) {
            case 1:
                ConnectivityListener listener = (ConnectivityListener) this.target;
                listener.onCapabilities(NetworkCapabilityParser.parse(capabilities));
                return;
            // This includes mode 0, so the hold controller ignores capability changes.
            default:
                super.onCapabilitiesChanged(network, capabilities);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.mode) {
            case 0:
                Log.w(NetworkHoldController.TAG, "requestNetwork onLost " + network);
                // Only the network this controller recorded is cleared; losing another Wi-Fi
                // network leaves heldNetwork set.
                if (network.equals(((NetworkHoldController) this.target).heldNetwork)) {
                    ((NetworkHoldController) this.target).heldNetwork = null;
                    return;
                }
                return;
            default:
                ConnectivityListener connectivityListener = (ConnectivityListener) this.target;
                // Handle the loss after a 500 ms delay on the listener's handler.
                Task task = new Task(15, connectivityListener);
                connectivityListener.mainHandler.postDelayed(task, 500L);
                return;
        }
    }

    @Override
    public final void onUnavailable() {
        switch (this.mode) {
            case 0:
                Log.w(NetworkHoldController.TAG, "requestNetwork onUnavailable");
                return;
            default:
                super.onUnavailable();
                return;
        }
    }
}
