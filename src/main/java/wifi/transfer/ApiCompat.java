/*
 * Each method passes one value to the matching setter of the given builder and returns nothing, so
 * the builder's own return value goes unused.
 */
package wifi.transfer;

import android.net.wifi.WifiNetworkSpecifier;
import android.os.PatternMatcher;

/** WifiNetworkSpecifier.Builder setters (API 29+), kept out of the controller's code path. */
public final class ApiCompat {
    private ApiCompat() {
    }

    public static void applySsid(WifiNetworkSpecifier.Builder b, String ssid) {
        b.setSsid(ssid);
    }

    /**
     * The pattern form matches the SSID by PatternMatcher instead of by exact name.
     */
    public static void applySsidPattern(WifiNetworkSpecifier.Builder b, PatternMatcher pattern) {
        b.setSsidPattern(pattern);
    }

    public static void applyWpa2Passphrase(WifiNetworkSpecifier.Builder b, String passphrase) {
        b.setWpa2Passphrase(passphrase);
    }
}
