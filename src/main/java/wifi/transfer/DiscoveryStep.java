/*
 * Names seven discovery progress stages, from NONE to DEVICE_REPORTED.
 */
package wifi.transfer;

/**
 * 后台发现进度步骤。
 */
public enum DiscoveryStep {
    NONE,
    MAC_GUESS,
    SCAN_HIT,
    PREFS,
    PATH_A,
    WIFI_RESTART,
    DEVICE_REPORTED
}
