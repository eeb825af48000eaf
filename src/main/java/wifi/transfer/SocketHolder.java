package wifi.transfer;

import android.net.Network;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketHolder {
    public Socket socket; public InputStream input; public OutputStream output; public final Network network;
    public volatile boolean connected = false, ready = false, failed = false, receiveFailed = false, peerClosed = false;
    public volatile String lastError; public final Object lock = new Object(); public byte[] pending = new byte[0]; public Thread readerThread;
    public SocketHolder(Network network) { this.network = network; }
    /**
     * Already connected reports success at once and starts no thread. Otherwise ready, failed and
     * lastError are cleared first so the new attempt's outcome is not mixed with an earlier one.
     */
    public void connect(String h, int p, SocketConnectCallback cb) { if (connected) { Log.w("LORRALIA_SOCKET", "already connected"); cb.onResult(true); return; } ready = false; failed = false; lastError = null; new Thread(new SocketConnectTask(this, h, p, cb), "lorralia-socket-connect").start(); }
    /**
     * Data is dropped without notice when not connected or no stream exists. Write failures are
     * only logged and leave connected unchanged.
     */
    public void send(byte[] data) { if (!connected || output == null) return; try { output.write(data); output.flush(); } catch (Exception e) { Log.w("LORRALIA_SOCKET", "sendData failed: " + e.getMessage()); } }
    /**
     * Removes up to max bytes from the front of pending under lock. For example, 10 pending bytes
     * with max 4 returns 4 and keeps 6.
     */
    public byte[] takeBytes(int max) { synchronized (lock) { if (pending.length == 0) return new byte[0]; int n = Math.min(max, pending.length); byte[] t = new byte[n]; System.arraycopy(pending, 0, t, 0, n); byte[] r = new byte[pending.length - n]; System.arraycopy(pending, n, r, 0, r.length); pending = r; return t; } }
    public void closeStreams() { try { if (input != null) input.close(); } catch (Exception ignored) {} try { if (output != null) output.close(); } catch (Exception ignored) {} try { if (socket != null) socket.close(); } catch (Exception ignored) {} input = null; output = null; socket = null; }
    /** Run by the receive thread when it ends; receiveFailed tells the receiver it ended on an error. */
    public void onReceiveFinished() { receiveFailed = failed; }
    /**
     * connected is cleared before the streams close, so send stops writing first. The old reader
     * is waited for, so its last writes to the flags come before a reconnect sets them again.
     */
    public void reset() { connected = false; closeStreams(); Thread reader = readerThread; if (reader != null && reader != Thread.currentThread()) { try { reader.join(1000); } catch (InterruptedException ignored) {} } synchronized (lock) { pending = new byte[0]; } }
}
