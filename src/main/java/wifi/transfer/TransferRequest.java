/*
 * Connect callback that carries the transfer manager, the token it watches and a mode, plus a
 * session field that starts null and is not set by the constructor.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class TransferRequest implements ConnectCallback {
    public final int mode;
    public final LORRALIAWifiTransferManager manager;
    public final long watchToken;
    public TransferManagerRef session;

    public TransferRequest(LORRALIAWifiTransferManager manager, long watchToken, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.watchToken = watchToken;
    }
}
