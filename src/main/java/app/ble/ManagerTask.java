/*
 * Runs manager steps posted from the GATT callback, chosen by kind. Kind 0 reports OTA success,
 * kind 1 ends a connect attempt and sends a fixed command, and kind 2 starts a time sync. Kind 1
 * posts kind 2 one second later, but only when both characteristics are present.
 */
package app.ble;

import com.lorralia.blesdk.LORRALIABleManager;
import com.lorralia.blesdk.ota.OTACallback;

/** GATT 回调发起的 OTA / 连接 / 时间同步等管理器动作。 */
public final class ManagerTask implements Runnable {

    public final int kind;

    public final GattCallback owner;

    public ManagerTask(GattCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        GattCallback callback = this.owner;
        switch (kind) {
            case 0:
                OTACallback otaCallback = callback.manager.otaCallback;
                if (otaCallback != null) {
                    otaCallback.onSuccess();
                }
                break;
            case 1: {
                LORRALIABleManager manager = callback.manager;
                // The timeout is cancelled before the characteristic check, so even a connection
                // missing a characteristic no longer times out.
                manager.handler.removeCallbacks(manager.connectTimeout);
                manager.connecting = false;
                if (manager.commandChar == null || manager.indicateChar == null) return;
                manager.sendCommand(new byte[] { 0x55, (byte) 0xAA, 0x01, 0x01 });
                manager.handler.postDelayed(new ManagerTask(callback, 2), 1000);
                break;
            }
            default:
                // kind == 2：仍连接时同步时间，并在 3 秒后触发同步超时检查
                LORRALIABleManager manager = callback.manager;
                // A link lost during the one-second wait makes this a no-op, with no flag set and
                // no timeout posted.
                if (!manager.isConnected()) return;
                manager.awaitingTimeSync = true;
                manager.syncTime();
                manager.handler.postDelayed(manager.syncTimeout, 3000);
                break;
        }
    }
}
