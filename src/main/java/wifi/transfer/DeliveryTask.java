/*
 * Holds a payload, a value, a timestamp and a kind set at construction, and when run passes value
 * and timestamp to the reportProgress method of the manager inside the payload.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/** Delivers a progress value and timestamp to the dispatcher's manager. */
public final class DeliveryTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final double value;
    public final long timestamp;

    public DeliveryTask(Object payload, double value, long timestamp, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        final int k = kind;
        final long ts = timestamp;
        final double v = value;
        final Object d = payload;
        // Every kind and every mode ends in the same reportProgress(value, timestamp) call; kind
        // and mode only pick which branch reaches it.
        switch (k) {
            case 0:
                // The payload must be a TransferErrorDispatcher: any other type throws
                // ClassCastException, and null throws NullPointerException, only when the task
                // runs, not when it is built.
                TransferErrorDispatcher dispatcher0 = (TransferErrorDispatcher) d;
                int mode0 = dispatcher0.mode;
                final LORRALIAWifiTransferManager disp0 = dispatcher0.manager;
                if (mode0 != 0) {
                    disp0.reportProgress(v, ts);
                    break;
                } else {
                    disp0.reportProgress(v, ts);
                    break;
                }
            default:
                TransferErrorDispatcher dispatcher1 = (TransferErrorDispatcher) d;
                int mode1 = dispatcher1.mode;
                final LORRALIAWifiTransferManager disp1 = dispatcher1.manager;
                if (mode1 != 0) {
                    disp1.reportProgress(v, ts);
                    break;
                } else {
                    disp1.reportProgress(v, ts);
                    break;
                }
        }
    }
}
