package wifi.transfer;

/** Result of SocketHolder.connect, delivered on the connect thread. */
public interface ConnectCallback2 {
    void onResult(boolean ok);
}
