/*
 * Defers one parameterless call on the Wi-Fi transfer manager until the Runnable is run, with the
 * call chosen by an integer code fixed at construction.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/** Runs one of the manager's no-argument actions, selected by an action code. */
public final class ManagerAction implements Runnable {
    public final int action;
    public final LORRALIAWifiTransferManager manager;

    /**
     * Neither argument is checked here; a null manager fails with NullPointerException only once
     * run is called.
     */
    public ManagerAction(LORRALIAWifiTransferManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Codes 0 through 21 each select a manager method, and some methods are reached by two
        // codes: 3 and 15 both retry the connection, 5 and 9 both refresh the status, and 18 and
        // 21 both report an error.
        switch (action) {
            case 0:
                manager.onConnected();
                break;
            case 1:
                manager.onDisconnected();
                break;
            case 2:
                manager.onConnectTimeout();
                break;
            case 3:
                manager.retryConnect();
                break;
            case 4:
                manager.releaseNetwork();
                break;
            case 5:
                manager.refreshStatus();
                break;
            case 6:
                manager.reconnect();
                break;
            case 7:
                manager.restoreWifi();
                break;
            case 8:
                manager.sendReadFileAndReceive();
                break;
            case 9:
                manager.refreshStatus();
                break;
            case 10:
                manager.connectPathA();
                break;
            case 11:
                manager.loadLastHotspot();
                break;
            case 12:
                manager.requestNetwork();
                break;
            case 13:
                manager.scanHotspot();
                break;
            case 14:
                manager.startTransfer();
                break;
            case 15:
                manager.retryConnect();
                break;
            case 16:
                manager.stopTransfer();
                break;
            case 17:
                manager.onTransferComplete();
                break;
            case 18:
                manager.notifyError();
                break;
            case 19:
                manager.markTransferring();
                break;
            case 20:
                manager.checkIdle();
                break;
            case 21:
                manager.notifyError();
                break;
            // Any code outside 0..21, negative ones included, lands here and resets the manager's
            // state rather than being rejected, so a mistyped code still changes state.
            default:
                manager.resetState();
                break;
        }
    }
}
