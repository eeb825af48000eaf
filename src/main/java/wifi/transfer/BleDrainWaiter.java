/*
 * Polls on the manager's main handler every 150 ms until the BLE audio-file channel has been
 * silent for at least 800 ms, then passes onQuiet to the manager's runAfterQuiet. While file data
 * keeps arriving it asks the device to pause file sync, throttled through the shared lastPauseAt
 * slot. Once more than 10 s has passed since deadlineMs it reports a hotspot error. A stale token
 * or a closed manager ends the loop with no callback and no error.
 */
package wifi.transfer;

import android.os.SystemClock;
import android.util.Log;

import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class BleDrainWaiter implements Runnable {
    public final LORRALIAWifiTransferManager manager;
    public final long token;
    public final Runnable onQuiet;
    public final long deadlineMs;
    /**
     * A single-element array, so the last pause time survives each re-post and is visible to
     * whoever passed it in.
     */
    public final long[] lastPauseAt;

    public BleDrainWaiter(LORRALIAWifiTransferManager manager, long token, Runnable onQuiet, long deadlineMs, long[] lastPauseAt) {
        this.manager = manager;
        this.token = token;
        this.onQuiet = onQuiet;
        this.deadlineMs = deadlineMs;
        this.lastPauseAt = lastPauseAt;
    }

    @Override
    public final void run() {
        boolean fileChannelIdle;
        if (this.manager.isCurrentToken(this.token) && !this.manager.closed) {
            long nowMs = SystemClock.elapsedRealtime();
            long lastRxMs = LORRALIABleManager.getInstance().getLastAudioFileRxMs();
            // A value of 0 or below means no file data was seen, which counts as quiet. Example:
            // lastRxMs 1000 and nowMs 1500 give a 500 ms gap, not quiet; at nowMs 1800 the gap is
            // 800 and the channel is idle.
            if (lastRxMs <= 0 || nowMs - lastRxMs >= 800) {
                fileChannelIdle = true;
            } else {
                fileChannelIdle = false;
            }
            if (fileChannelIdle) {
                // Stays -1 in the log when no receive time exists.
                long quietFor = -1;
                if (lastRxMs > 0) {
                    quietFor = nowMs - lastRxMs;
                }
                Log.d("LORRALIA_WIFI_MGR", "Path A BLE drain: quiet ok quietFor=" + quietFor);
                this.manager.runAfterQuiet(this.onQuiet);
                return;
            }
            // Nothing is re-posted after this branch, so the error ends the wait.
            if (nowMs - this.deadlineMs > 10000) {
                Log.w("LORRALIA_WIFI_MGR", "Path A BLE drain timeout — 禁止带流开 WiFi");
                this.manager.reportHotspotError("BLE 通道未静默，无法开 WiFi");
                return;
            } else {
                // Ask the device to pause file sync again at most every 1.2 s.
                if (nowMs - this.deadlineMs <= 10000 && nowMs - this.lastPauseAt[0] >= 1200) {
                    this.lastPauseAt[0] = nowMs;
                    LORRALIABleManager.getInstance().pauseSyncFile(true);
                }
                this.manager.mainHandler.postDelayed(this, 150);
                return;
            }
        }
    }
}
