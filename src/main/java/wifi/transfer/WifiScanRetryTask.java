/*
 * Runs on the manager's main handler every 3 s to find the device's hotspot through Wi-Fi scans,
 * and connects as soon as a scan result matches. When a stop condition is reached, it makes one
 * last match check. It then fails for a MAC-guessed source, or attempts the connect anyway. A
 * stale token or a closed manager ends the loop silently.
 */
package wifi.transfer;

import android.os.SystemClock;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

import app.opus.OpusWavUtil;

public final class WifiScanRetryTask implements Runnable {
    public final LORRALIAWifiTransferManager manager;
    public final long expectToken;
    /**
     * Used as the limit for scanCount, not as a delay; the re-post interval is fixed at 3000 ms.
     */
    public final int intervalMs;

    public WifiScanRetryTask(LORRALIAWifiTransferManager manager, long expectToken, int intervalMs) {
        this.manager = manager;
        this.expectToken = expectToken;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        if (this.manager.isCurrentToken(this.expectToken) && !this.manager.closed) {
            if (this.manager.scanAndMatchHotspot()) {
                this.manager.tryConnectHotspot();
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            // Stop scanning at the deadline, at the scan limit, or 12 s after a device-reported hotspot.
            if (nowMs >= this.manager.deadlineMs || this.manager.scanCount >= this.intervalMs || (this.manager.connectSource == DiscoveryStep.DEVICE_REPORTED && this.manager.deviceReportedMs != null && nowMs - this.manager.deviceReportedMs.longValue() >= 12000L)) {
                // Records that scanning ran out before the final match and connect.
                this.manager.scanAttempted = true;
                if (this.manager.scanAndMatchHotspot()) {
                    this.manager.tryConnectHotspot();
                    return;
                }
                if (this.manager.connectSource == DiscoveryStep.MAC_GUESS) {
                    this.manager.failWith(FailureReason.AP_APPEAR_MAC_GUESS_FORBIDDEN);
                    return;
                }
                this.manager.tryConnectHotspot();
                // A connect is still attempted. The timeout UI is shown only if the SSID stays
                // unresolved and shouldAttempt rejects the fallback.
                if (!this.manager.ssidResolved && !OpusWavUtil.shouldAttempt(false, true, this.manager.connectAttempts, this.manager.connectSource)) {
                    this.manager.failWith(FailureReason.GENERIC_SHOW_TIMEOUT_UI);
                    return;
                }
                return;
            }
            // Read before the scan, so scanCount only rises while it is below 3 and then stays at
            // 3. Example: at 2 a scan raises it to 3; at 3 later scans still run but the count
            // stays the same.
            boolean underLimit = this.manager.scanCount < 3;
            if (OpusWavUtil.shouldProceed(this.manager.scanCount, this.manager.lastScanMs, nowMs)) {
                this.manager.hotspot.startWifiScan();
                // Updated only when a scan actually starts, so shouldProceed measures from the
                // last real scan.
                this.manager.lastScanMs = nowMs;
                if (underLimit) {
                    this.manager.scanCount++;
                }
            }
            this.manager.mainHandler.postDelayed(this, 3000);
        }
    }
}
