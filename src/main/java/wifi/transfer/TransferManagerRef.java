package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/**
 * Holds the manager it was built with and adds no members.
 */
public final class TransferManagerRef implements LostListener {
    public final LORRALIAWifiTransferManager manager;

    public TransferManagerRef(LORRALIAWifiTransferManager manager) {
        this.manager = manager;
    }
}
