/*
 * Requests a network and has its callbacks delivered on the main looper.
 */
package app.net;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/** requestNetwork with its callbacks delivered on the main thread (API 26+). */
public final class NetworkCompat {
    private NetworkCompat() {
    }

    public static void requestNetwork(ConnectivityManager cm, NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        // The request stays active, and may keep the network up, until the callback is
        // unregistered.
        cm.requestNetwork(request, callback, new Handler(Looper.getMainLooper()));
    }
}
