/*
 * Runnable that forwards one timer event, chosen by mode, to the transfer manager together with
 * the token captured at construction. Modes 0 to 15 map to the connect deadline check and the
 * various timeout and stall handlers. Every other value goes to onFallbackTimeout. Because the
 * token is fixed when the action is built, a late or re-posted instance still reports for the
 * attempt it was created for, and the manager receives that token to compare.
 */
package wifi.transfer;

import com.lorralia.blesdk.wifi.LORRALIAWifiTransferManager;

public final class ManagerStepAction implements Runnable {
    public final int mode;
    public final LORRALIAWifiTransferManager manager;
    /**
     * Captured once and never updated, even after the manager moves on to a newer attempt.
     */
    public final long token;

    public ManagerStepAction(LORRALIAWifiTransferManager manager, long token, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.manager.checkConnectDeadline(this.token);
                return;
            case 1:
                this.manager.onConnectTimeout(this.token);
                return;
            case 2:
                this.manager.onSoftApTimeout(this.token);
                return;
            case 3:
                this.manager.onReconnectTimeout(this.token);
                return;
            case 4:
                this.manager.onJoinTimeout(this.token);
                return;
            case 5:
                this.manager.onScanTimeout(this.token);
                return;
            case 6:
                this.manager.onProbeTimeout(this.token);
                return;
            case 7:
                this.manager.onUdpStall(this.token);
                return;
            case 8:
                this.manager.onHandshakeTimeout(this.token);
                return;
            case 9:
                this.manager.onAckTimeout(this.token);
                return;
            case 10:
                this.manager.onFinishTimeout(this.token);
                return;
            case 11:
                this.manager.onRetryTimeout(this.token);
                return;
            case 12:
                this.manager.onResumeTimeout(this.token);
                return;
            case 13:
                this.manager.onIdleTimeout(this.token);
                return;
            case 14:
                this.manager.onDisconnectTimeout(this.token);
                return;
            case 15:
                this.manager.onVerifyTimeout(this.token);
                return;
            // Reached by any mode above 15 or below 0.
            default:
                this.manager.onFallbackTimeout(this.token);
                return;
        }
    }
}
