/*
 * Runnable with three jobs chosen by mode. Mode 0 keeps re-checking every 2 s while a manual wait
 * is pending. Mode 1 polls every second for the hotspot IP and then starts the connection. Mode 2
 * releases a Flutter texture. The FlutterJNI constructor always gives mode 2, and the other
 * constructor takes a transfer manager, so owner's type must match the mode or the casts throw.
 */
package wifi.transfer;

import android.util.Log;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;
import com.lorralia.blesdk.wifi.LORRALIAWifiTransferPhase;

import io.flutter.embedding.engine.FlutterJNI;

public final class DeferredTransferAction implements Runnable {
    public final int mode;
    public final long token;
    public final Object owner;

    public DeferredTransferAction(long token, FlutterJNI flutterJNI) {
        this.mode = 2;
        this.token = token;
        this.owner = flutterJNI;
    }

    public DeferredTransferAction(LORRALIAWifiTransferManager manager, long token, int mode) {
        this.mode = mode;
        this.owner = manager;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Re-posts only while the token is current, the manager is open, the phase is
                // MANUAL_WAIT and the hotspot is not ready; once any of these fails, the loop
                // stops without further action.
                if (((LORRALIAWifiTransferManager) this.owner).isCurrentToken(this.token) && !((LORRALIAWifiTransferManager) this.owner).closed && ((LORRALIAWifiTransferManager) this.owner).phase == LORRALIAWifiTransferPhase.MANUAL_WAIT && !LORRALIAWifiTransferManager.isHotspotReady((LORRALIAWifiTransferManager) this.owner)) {
                    ((LORRALIAWifiTransferManager) this.owner).mainHandler.postDelayed(this, 2000);
                    return;
                }
                return;
            case 1:
                if (((LORRALIAWifiTransferManager) this.owner).isCurrentToken(this.token) && !((LORRALIAWifiTransferManager) this.owner).closed) {
                    ((LORRALIAWifiTransferManager) this.owner).ipAttempts++;
                    // ipAttempts is counted just before this check, so the error fires on the 21st
                    // run, about 20 s after the first at one run per second.
                    if (((LORRALIAWifiTransferManager) this.owner).ipAttempts > 20) {
                        ((LORRALIAWifiTransferManager) this.owner).reportHotspotError("获取热点 IP 超时");
                        return;
                    }
                    if (((LORRALIAWifiTransferManager) this.owner).hotspot.hasHotspotIp()) {
                        Log.d("LORRALIA_WIFI_MGR", "hotspot IP assigned");
                        // Once the IP appears, the SSID connect is issued, then either a soft AP
                        // or a station connect is started, and polling ends.
                        LORRALIAWifiTransferManager.onHotspotIpAssigned((LORRALIAWifiTransferManager) this.owner);
                        ((LORRALIAWifiTransferManager) this.owner).connectSsid(((LORRALIAWifiTransferManager) this.owner).ssid);
                        if (((LORRALIAWifiTransferManager) this.owner).needsSoftAp()) {
                            ((LORRALIAWifiTransferManager) this.owner).startSoftAp();
                            return;
                        } else {
                            ((LORRALIAWifiTransferManager) this.owner).startStaConnect();
                            return;
                        }
                    }
                    ((LORRALIAWifiTransferManager) this.owner).mainHandler.postDelayed(this, 1000);
                    return;
                }
                return;
            default:
                // Here token is the texture id; nothing is done once the engine is detached.
                if (((FlutterJNI) this.owner).isAttached()) {
                    ((FlutterJNI) this.owner).unregisterTexture(this.token);
                    return;
                }
                return;
        }
    }
}
