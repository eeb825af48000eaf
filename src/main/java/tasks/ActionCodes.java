/*
 * Holds a value, a code and a target, and acts on them only when run.
 */
package tasks;

import android.util.Log;

import java.net.DatagramSocket;

import wifi.transfer.UdpTransport;

/**
 * A deferred transport action; code 2 grows a UdpTransport's socket receive buffer to at least
 * value bytes (the backlog it reported).
 */
public final class ActionCodes implements Runnable {
    public final int value;
    public final int code;
    public final Object target;

    public ActionCodes(int value, int code, Object target) {
        this.value = value;
        this.code = code;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any code other than 2 makes run do nothing.
        if (this.code != 2) return;
        // With code 2 the target must be a UdpTransport; a null socket skips the step.
        DatagramSocket socket = ((UdpTransport) this.target).socket;
        if (socket == null) return;
        try {
            // The buffer only ever grows: if the current size is 65536 and value is 262144, it is
            // set; a larger current size is left alone.
            if (socket.getReceiveBufferSize() < this.value) {
                socket.setReceiveBufferSize(this.value);
            }
            // Logs the size read back, which the system may set differently from the value asked
            // for; any failure is only logged.
            Log.d("LORRALIA_UDP", "receive buffer grow to " + socket.getReceiveBufferSize() + " for " + this.value);
        } catch (Exception e) {
            Log.w("LORRALIA_UDP", "receive buffer grow failed: " + e.getMessage());
        }
    }
}
