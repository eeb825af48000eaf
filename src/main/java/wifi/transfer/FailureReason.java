package wifi.transfer;

/** Why the hotspot scan-and-connect loop gave up. */
public enum FailureReason {
    /** The hotspot name was only guessed from the MAC address, and a blind connect is not allowed. */
    AP_APPEAR_MAC_GUESS_FORBIDDEN,
    /** No match and no fallback: show the timeout UI (manual connect). */
    GENERIC_SHOW_TIMEOUT_UI
}
