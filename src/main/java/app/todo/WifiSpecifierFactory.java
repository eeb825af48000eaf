/*
 * Returns a new, empty WifiNetworkSpecifier.Builder on each call; it fails below API 29.
 */
package app.todo;

import android.net.wifi.WifiNetworkSpecifier;

/** Creates the builder for a hotspot network request (API 29+). */
public final class WifiSpecifierFactory {
    private WifiSpecifierFactory() {
    }

    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
