/*
 * Watches a running UDP transfer from the manager's main handler and re-posts itself every 2 s. It
 * stops when it hands off to resumeUdpTransfer, or when the token is stale or the manager is
 * closed or stopped. It tells apart a stall after mark with little new data from a stall in the
 * middle of the payload. A mid-payload stall between 80% and 88% first gets one 16 s grace wait.
 */
package wifi.transfer;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class StallWatchdog implements Runnable {
    public final LORRALIAWifiTransferManager manager;
    public final long expectToken;
    /**
     * Reference time on the SystemClock.elapsedRealtime clock; bytesMark is the byte count it is
     * compared against.
     */
    public final long mark;
    public final long bytesMark;

    public StallWatchdog(LORRALIAWifiTransferManager manager, long expectToken, long mark, long bytesMark) {
        this.manager = manager;
        this.expectToken = expectToken;
        this.mark = mark;
        this.bytesMark = bytesMark;
    }

    @Override
    public final void run() {
        boolean hasProgress;
        boolean midStall;
        boolean post07Stuck;
        double idleSec;
        Handler handler;
        long delayMs;
        if (!this.manager.isCurrentToken(this.expectToken) || this.manager.closed || this.manager.stopped) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // Renews the WakeLock at most once every 300000 ms (5 min), with lastRecoverMs as the last
        // renewal time.
        if (nowMs - this.manager.lastRecoverMs >= 300000L) {
            this.manager.lastRecoverMs = nowMs;
            this.manager.networkHold.renewWakeLock();
        }
        if (this.manager.udpReceiver != null) {
            // A missing or stopped receiver is not treated as a stall; the check just repeats in 2
            // s.
            if (!this.manager.udpReceiver.running) {
                handler = this.manager.mainHandler;
                delayMs = 2000;
            } else {
                double payloadIdleSec;
                if (!this.manager.udpReceiver.running) {
                    payloadIdleSec = -1.0d;
                } else {
                    // Measured on the wall clock against lastWriteMillis, while since07Sec uses
                    // elapsedRealtime.
                    payloadIdleSec = (System.currentTimeMillis() - this.manager.udpReceiver.lastWriteMillis) / 1000.0d;
                }
                long bytes = this.manager.udpReceiver.getTotalBytes();
                double since07Sec = (SystemClock.elapsedRealtime() - this.mark) / 1000.0d;
                // True while the count has grown by at most 64 bytes past bytesMark. Example: with
                // bytesMark 1000, bytes 1050 give true and idleSec is measured from mark; bytes
                // 2000 give false and idleSec is measured from the last payload write.
                if (bytes <= this.bytesMark + 64) {
                    hasProgress = true;
                } else {
                    hasProgress = false;
                }
                if (!hasProgress) {
                    idleSec = payloadIdleSec;
                } else {
                    idleSec = since07Sec;
                }
                // Logged on every tick inside this window, so one stall can be logged more than
                // once.
                if (idleSec >= 3.0d && idleSec < 10.0d) {
                    LORRALIAWifiTransferManager.logStall(this.manager, "earlyStall idleSec=" + ((int) idleSec));
                }
                if (this.manager.udpStarted && hasProgress && since07Sec >= 10.0d) {
                    post07Stuck = true;
                } else {
                    post07Stuck = false;
                }
                if (!hasProgress && payloadIdleSec >= 10.0d) {
                    midStall = true;
                } else {
                    midStall = false;
                }
                // Example: a mid stall at ratio 0.85 with no earlier grace waits 16 s and is then
                // judged again; at 0.90, or once graceStarted is set, it resumes at once.
                double ratio = this.manager.ratioOf(bytes);
                // A mid-transfer stall between 80% and 88% gets one longer grace wait before resuming.
                if (midStall && !this.manager.graceStarted && ratio >= 0.8d && ratio < 0.88d) {
                    this.manager.graceStarted = true;
                    Log.d("LORRALIA_WIFI_MGR", "UDP midStall in 80-88%, grace wait 16s ratio=" + ((int) (100.0d * ratio)) + "%");
                    handler = this.manager.mainHandler;
                    delayMs = 16000;
                } else {
                    if (post07Stuck || midStall) {
                        Log.d("LORRALIA_WIFI_MGR", "UDP stalled payloadAgo=" + payloadIdleSec + "s since07=" + since07Sec + "s resumeSec=10.0s bytes=" + bytes + "/" + this.bytesMark + " post07Stuck=" + post07Stuck + " midStall=" + midStall);
                        this.manager.resumeUdpTransfer();
                        // Not re-posted, so this watchdog ends once it starts a resume.
                        return;
                    }
                    handler = this.manager.mainHandler;
                    delayMs = 2000;
                }
            }
            handler.postDelayed(this, delayMs);
            return;
        }
        handler = this.manager.mainHandler;
        delayMs = 2000;
        handler.postDelayed(this, delayMs);
    }
}
