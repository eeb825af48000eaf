/*
 * Runs one of three manager methods, chosen by action, passing the stored callback.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/// 按 {@link #action} 分发到 {@link LORRALIAWifiTransferManager}。
public final class TransferTask implements Runnable {

    public final int action;
    public final LORRALIAWifiTransferManager manager;
    public final Runnable callback;

    public TransferTask(LORRALIAWifiTransferManager manager, Runnable callback, int action) {
        this.action = action;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Runnable call = callback;
        final LORRALIAWifiTransferManager m = manager;
        // 0 calls b, 1 calls c, and any other value calls a.
        switch (action) {
            case 0: m.b(call); break;
            case 1: m.c(call); break;
            default: m.a(call); break;
        }
    }
}
