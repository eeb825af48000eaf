/*
 * Turns a byte count posted by the UDP loop into either a progress report or a loop-ended log. For
 * kind 0, it recomputes the bytes on disk from the manager's UDP receiver and resets stall
 * counters when progress has moved past the last ack. It then reports a percentage and renews the
 * wake lock periodically. Every other kind calls UdpTransport.logStopped with the value.
 */
package wifi.transfer;

import android.os.SystemClock;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

/**
 * UDP 接收进度与结束回调任务。
 *
 * <p>kind 0 上报进度,其余表示接收循环结束。</p>
 */
public final class TransferEventTask implements Runnable {
    public final long value;
    public final int kind;
    public final UdpTransport manager;

    public TransferEventTask(UdpTransport manager, long value, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Without a session nothing is reported; without a UDP receiver on the manager,
                // the posted value is used as is.
                long j = this.value;
                UdpTransport udpTransport = this.manager;
                TransferErrorDispatcher d = udpTransport.session;
                if (d != null) {
                    LORRALIAWifiTransferManager manager = d.manager;
                    UdpTransport udp = manager.udpReceiver;
                    if (udp != null) {
                        // The reported value becomes the bytes on disk: totalBytes minus the
                        // still-queued pendingBytes, each floored at 0. For example, 5000 total
                        // and 1000 queued gives 4000.
                        j = Math.max(0, udp.totalBytes.get() - Math.max(0, udp.pendingBytes.get()));
                    }
                    // Growth of more than 64 bytes past lastAckedBytes clears both stall counters;
                    // a negative lastAckedBytes skips this check.
                    if (manager.lastAckedBytes >= 0 && j > manager.lastAckedBytes + 64) {
                        manager.stallTicks = 0;
                        manager.stallRetries = 0;
                    }
                    double pctValue = manager.totalSize > 0 ? Math.min(0.99d, j / ((double) manager.totalSize)) : 0.0d;
                    // Percent is held at 0.99 until within 64 bytes of totalSize, then reports
                    // 1.0. With a total of 10000, j of 9950 gives 1.0 and j of 9000 gives 0.9; a
                    // totalSize of 0 or less gives 0.0.
                    double pct = (manager.totalSize <= 0 || 64 + j < manager.totalSize) ? pctValue : 1.0d;
                    manager.reportProgress(pct, j);
                    long now = SystemClock.elapsedRealtime();
                    // The wake lock is renewed at most once every 300000 ms.
                    if (now - manager.lastRecoverMs >= 300000L) {
                        manager.lastRecoverMs = now;
                        manager.networkHold.renewWakeLock();
                    }
                }
                return;
            // Kinds 1, 2 and any other value all log the stop with the final total.
            case 1:
                UdpTransport.logStopped(this.manager, this.value);
                return;
            case 2:
                UdpTransport.logStopped(this.manager, this.value);
                return;
            default:
                UdpTransport.logStopped(this.manager, this.value);
                return;
        }
    }
}
