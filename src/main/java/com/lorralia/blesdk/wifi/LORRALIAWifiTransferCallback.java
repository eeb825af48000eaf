/*
 * Receives Wi-Fi file transfer events: progress with a byte count and speed, phase changes with a
 * hint, and completion or failure for a file.
 */
package com.lorralia.blesdk.wifi;

import com.lorralia.blesdk.LORRALIABleFile;

/**
 * Wi‑Fi 传输回调。
 */
public interface LORRALIAWifiTransferCallback {
    void onProgress(double progress, long receivedBytes, double speed);
    void onComplete(LORRALIABleFile file, String filePath);
    void onFailed(LORRALIABleFile file, String error);

    /**
     * 阶段切换。
     */
    void onPhaseChanged(LORRALIAWifiTransferPhase phase, String hint);
}
