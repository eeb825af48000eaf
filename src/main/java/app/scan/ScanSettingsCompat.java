/*
 * Sets two API 26 options on a caller's ScanSettings.Builder; calling either below API 26 fails
 * because the builder methods are absent there.
 */
package app.scan;

import android.bluetooth.le.ScanSettings;

/** Scan settings that exist from API 26. */
public final class ScanSettingsCompat {
    private ScanSettingsCompat() {
    }

    /** Scans on every PHY the adapter supports. */
    public static void applyPhy(ScanSettings.Builder builder) {
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }

    /** Reports extended advertisements as well as legacy ones. */
    public static void applyLegacy(ScanSettings.Builder builder) {
        builder.setLegacy(false);
    }
}
