/*
 * Polls a Wi-Fi shutdown tied to one generation token. Once the power-off flag is set it completes
 * the close; until then it asks again and reschedules itself every 500 ms.
 */
package app.ble;

import com.lorralia.blesdk.LORRALIABleManager;

/** 等待 Wi-Fi 关闭完成：未关闭时每 500ms 再请求一次关闭，代次变化后停止。 */
public final class DelayedCheckTask implements Runnable {

    public final LORRALIABleManager manager;
    public final long token;

    public DelayedCheckTask(LORRALIABleManager manager, long token) {
        this.manager = manager;
        this.token = token;
    }

    @Override
    public void run() {
        LORRALIABleManager manager = this.manager;
        // A newer generation makes this token stale, so the task stops without rescheduling.
        if (this.token != manager.wifiGeneration) {
            return;
        }
        boolean closed = manager.wifiPoweredOff;
        LORRALIABleManager m = manager;
        if (closed) {
            manager.completeWifiClose(this.token);
            return;
        } else {
            manager.closeWifi();
            m.handler.postDelayed(this, 500);
        }
    }
}
