/*
 * Opens a TCP socket and, on success, fills the holder's socket, streams and flags before it
 * starts a daemon receive thread over them. Any exception marks the holder failed, records an
 * error message, closes its streams and reports false. Otherwise the callback gets true once the
 * reader has started.
 */
package wifi.transfer;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

import app.ble.Task;

/**
 * Connects a SocketHolder to host:port on its own thread (through the holder's Wi-Fi network when
 * it has one), starts the receive thread and reports the result to cb.
 */
public final class SocketConnectTask implements Runnable {
    public final SocketHolder holder;
    public final String host;
    public final int port;
    public final SocketConnectCallback cb;

    public SocketConnectTask(SocketHolder holder, String host, int port, SocketConnectCallback cb) {
        this.holder = holder;
        this.host = host;
        this.port = port;
        this.cb = cb;
    }

    @Override
    public final void run() {
        SocketHolder h = this.holder;
        try {
            // The network's socket factory ties the socket to that network instead of the default
            // route.
            Socket s = h.network != null ? h.network.getSocketFactory().createSocket() : new Socket();
            // The connect waits at most 5000 ms; a timeout throws and ends up in the failure
            // branch.
            s.connect(new InetSocketAddress(this.host, this.port), 5000);
            s.setTcpNoDelay(true);
            h.socket = s;
            h.input = s.getInputStream();
            h.output = s.getOutputStream();
            // These fields are written before start(), and the happens-before rule for
            // Thread.start makes them visible to the receive thread.
            h.connected = true;
            h.ready = true;
            Log.d("LORRALIA_SOCKET", "connected " + this.host + ":" + this.port);
            h.readerThread = new Thread(new Task(11, h), "lorralia-socket-recv");
            h.readerThread.setDaemon(true);
            h.readerThread.start();
        } catch (Exception e) {
            Log.w("LORRALIA_SOCKET", "connect failed " + this.host + ":" + this.port + " - " + e.getMessage());
            h.failed = true;
            h.lastError = "连接失败：" + e.getMessage();
            h.closeStreams();
            this.cb.onResult(false);
            return;
        }
        // Because success is reported outside the try, an exception thrown by the callback is not
        // caught and reported a second time as a failure.
        this.cb.onResult(true);
    }
}
