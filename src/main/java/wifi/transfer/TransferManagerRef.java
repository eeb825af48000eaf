package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/**
 * Holds the manager it was built with; a loss of the hotspot goes to the manager's onDisconnected.
 */
public final class TransferManagerRef implements LostListener {
    public final LORRALIAWifiTransferManager manager;

    public TransferManagerRef(LORRALIAWifiTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLost() {
        manager.mainHandler.post(new ManagerAction(manager, 1));
    }
}
