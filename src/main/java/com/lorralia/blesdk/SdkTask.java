/*
 * Runs one deferred or cross-thread step of the BLE manager, picked by kind: connect, time-sync,
 * notify and write timeouts, hand-over of notification bytes, and the OTA steps. The caller builds
 * it with the manager, a kind and an optional argument, then posts or starts it. The timeout kinds
 * for connect and time sync check a manager flag first, so a task that fires after the awaited
 * event already cleared that flag does nothing. arg is cast according to kind, so its runtime type
 * must match the kind it is posted with.
 */
package com.lorralia.blesdk;

import android.util.Log;

import com.lorralia.blesdk.ota.OTACallback;
import com.lorralia.blesdk.ota.OTAResponse;

/**
 * The manager's timeouts, its hand-over of notification bytes to the handler and the OTA steps
 * (download thread, its events, the link drop mid-update); kind selects which.
 */
public final class SdkTask implements Runnable {
    public final LORRALIABleManager manager;
    public final int kind;
    /**
     * Cast in run to byte[] for kind 5 and for every kind that falls to default, and to
     * OTAResponse for kinds 7, 8 and 10; the other kinds ignore it.
     */
    public final Object arg;

    public SdkTask(LORRALIABleManager manager, int kind, Object arg) {
        this.manager = manager;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        LORRALIABleManager m = manager;
        switch (kind) {
            case 0:
                // Connect timeout: a link still not through its handshake is dropped.
                if (!m.connecting) return;
                Log.w("LORRALIA_BLE", "connect timeout");
                // Clearing the flag before disconnect means a second connect-timeout task for the
                // same attempt returns at the guard above.
                m.connecting = false;
                m.disconnect();
                break;
            case 1:
                // Time-sync timeout: the device never acknowledged, so it is not reported connected.
                if (!m.awaitingTimeSync) return;
                Log.w("LORRALIA_BLE", "time sync not acknowledged");
                m.awaitingTimeSync = false;
                break;
            case 2:
                // Notify-enable timeout: the next enable starts anyway.
                m.notifyBusy = false;
                m.drainNotifyQueue();
                break;
            case 3:
                // Write timeout, or the retry of a refused write.
                m.writeBusy = false;
                m.drainWriteQueue();
                break;
            case 4:
                // OTA timeout: no step for OTA_TIMEOUT_MS.
                m.failOta(OTAResponse.ErrorCode.TIMEOUT, "no progress for " + LORRALIABleManager.OTA_TIMEOUT_MS + " ms");
                break;
            case 5:
                m.receivePacketBytes((byte[]) arg);
                break;
            case 7:
                m.handleOtaEvent((OTAResponse) arg);
                break;
            case 8:
                // Off the main looper: the firmware download.
                m.downloadFirmware((OTAResponse) arg);
                break;
            case 9:
                // The link dropped before the device confirmed the whole update.
                m.failOta(OTAResponse.ErrorCode.DEVICE_DISCONNECTED, "device disconnected during the update");
                break;
            // Only hands an already-built failure to the registered OTA callback; no manager state
            // changes, and without a callback the failure is dropped.
            case 10: {
                OTAResponse failed = (OTAResponse) arg;
                OTACallback cb = m.otaCallback;
                if (cb != null) cb.onFailed(failed.errorCode, failed.errorMessage);
                break;
            }
            // Any kind not matched above, not only 6, lands here and casts arg to byte[].
            default:
                // kind 6: bytes on the audio-file characteristic.
                m.receiveFileBytes((byte[]) arg);
                break;
        }
    }
}
