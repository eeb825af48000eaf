package wifi.transfer;

import callbacks.TransferCompletionListener;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/**
 * Relays a connect result to the manager held in owner. owner must be an LORRALIAWifiTransferManager,
 * or the cast throws.
 */
public final class TransferCallback implements SocketConnectCallback, TransferCompletionListener {
    public final int mode;
    public final Object owner;
    public final long token;

    public TransferCallback(int mode, long token, Object owner) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void onResult(boolean ok) {
        // Mode 0 resumes UDP or retries. Every other mode finishes or retries.
        switch (this.mode) {
            case 0:
                ((LORRALIAWifiTransferManager) this.owner).resumeUdpOrRetry(this.token, ok);
                return;
            default:
                ((LORRALIAWifiTransferManager) this.owner).finishOrRetry(this.token, ok);
                return;
        }
    }

    @Override
    public final void acceptObject(Object obj) {
        // The delivered object is not used.
    }
}
