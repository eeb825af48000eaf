// Stand-in for a connectivity plugin's network listener: forwards connection-type changes to its callback.
package connectivity;

import android.net.ConnectivityManager;
import android.os.Handler;

import netinfo.NetworkCapabilityParser;

/** Receives network changes (NetworkBindCallback) and reports the connection types to callback. */
public final class ConnectivityListener {
    public interface Callback {
        void onChanged(Object state);
    }

    /** Reads the current connection types from the system's ConnectivityManager. */
    public static final class Monitor {
        public final ConnectivityManager connectivity;

        public Monitor(ConnectivityManager connectivity) {
            this.connectivity = connectivity;
        }

        public Object currentState() {
            return NetworkCapabilityParser.parse(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()));
        }
    }

    public final Callback callback;
    public final Monitor monitor;
    /** The same Monitor, read for its ConnectivityManager. */
    public final Monitor holder;
    public final Handler mainHandler;

    public ConnectivityListener(Monitor monitor, Callback callback, Handler mainHandler) {
        this.callback = callback;
        this.monitor = monitor;
        this.holder = monitor;
        this.mainHandler = mainHandler;
    }

    /** Reports connection types parsed from a network's capabilities. */
    public void onCapabilities(Object parsed) {
        callback.onChanged(parsed);
    }
}
