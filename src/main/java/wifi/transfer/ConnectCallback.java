package wifi.transfer;

/**
 * Hotspot connect result target. WifiHotspotController hands each one to dispatchConnected or
 * dispatchConnectFailed (through HotspotCallRunnable), which read it as a TransferRequest.
 */
public interface ConnectCallback {
}
