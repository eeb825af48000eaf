/*
 * Holds a manager, a duration in milliseconds and a count, and forwards the pair when run, so a
 * result or statistics report can be handed off as a Runnable.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/** Passes a duration and a count to one of two manager callbacks, selected by mode. */
public final class ManagerTask implements Runnable {
    public final int mode;
    public final LORRALIAWifiTransferManager manager;
    public final long durationMs;
    public final int count;

    public ManagerTask(LORRALIAWifiTransferManager manager, long durationMs, int count, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.durationMs = durationMs;
        this.count = count;
    }

    @Override
    public final void run() {
        final int m = mode;
        final LORRALIAWifiTransferManager mgr = manager;
        final int n = count;
        final long d = durationMs;
        // Mode 0 reports a result; every other mode, negative ones included, reports statistics.
        switch (m) {
            case 0:
                mgr.onTransferResult(d, n);
                break;
            default:
                mgr.onTransferStats(d, n);
                break;
        }
    }
}
