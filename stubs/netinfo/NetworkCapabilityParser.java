// Stand-in for a connectivity plugin's parser from network capabilities to connection types.
package netinfo;

import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/** Turns network capabilities into the list of connection types they offer. */
public final class NetworkCapabilityParser {
    /** Transport names such as "wifi" or "mobile"; null or no known transport gives ["none"]. */
    public static Object parse(NetworkCapabilities caps) {
        List<String> types = new ArrayList<>();
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        }
        if (types.isEmpty()) types.add("none");
        return types;
    }
}
