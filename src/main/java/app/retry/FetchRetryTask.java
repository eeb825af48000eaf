/*
 * Decides on one retry. run fetches again with attempt + 1 only when attempt is below limit and
 * lastActivity is older than startedAt. With limit 3, a task for attempt 2 calls fetch 3, and a
 * task for attempt 3 stops.
 */
package app.retry;

import app.ble2.NewGenBleController;

/**
 * Fetches the file list again when none has arrived since the fetch that posted this task, until
 * attempt reaches limit.
 */
public final class FetchRetryTask implements Runnable {
    public final int attempt;
    public final int limit;
    public final long startedAt;
    public final NewGenBleController controller;

    public FetchRetryTask(int attempt, int limit, long startedAt, NewGenBleController controller) {
        this.attempt = attempt;
        this.limit = limit;
        this.startedAt = startedAt;
        this.controller = controller;
    }

    @Override
    public void run() {
        // SdkCallback stamps lastActivity when a list arrives.
        if (attempt < limit && controller.getLastActivity() < startedAt) {
            // Any stamped event counts, not only a list: device info or download progress after
            // startedAt also stops the retry.
            controller.fetchFileListWithRetry(attempt + 1);
        }
    }
}
