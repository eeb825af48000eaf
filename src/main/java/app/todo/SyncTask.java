/*
 * Posted once the protocol is ready. On run it starts the retrying file-list fetch, but only if
 * the protocol is still ready.
 */
package app.todo;

import app.ble2.NewGenBleController;

/**
 * Kind 1: the first sync after the protocol is ready, fetching the device's file list.
 */
public final class SyncTask implements Runnable {
    public final int kind;
    public final long delayMs;
    public final NewGenBleController controller;

    public SyncTask(int kind, long delayMs, NewGenBleController controller) {
        this.kind = kind;
        this.delayMs = delayMs;
        this.controller = controller;
    }

    @Override
    public void run() {
        // A disconnect since it was posted leaves nothing to sync.
        if (controller.getProtocolReady()) {
            // Attempt 1 is where FetchRetryTask's count against its limit begins.
            controller.fetchFileListWithRetry(1);
        }
    }
}
