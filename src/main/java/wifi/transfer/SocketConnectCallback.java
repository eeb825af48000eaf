/*
 * A boolean callback that SocketConnectTask calls exactly once per run, with either true or false.
 */
package wifi.transfer;

/** Result of SocketHolder.connect, delivered on the connect thread. */
public interface SocketConnectCallback {
    void onResult(boolean ok);
}
