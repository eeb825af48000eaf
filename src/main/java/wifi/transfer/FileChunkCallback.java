/*
 * Routes status messages from a ResultListener by their what code. Code 2 stores a byte array in
 * the shared one-slot result array and wakes any thread waiting on lock. Code 23 hands the message
 * to the TcpFileReceiver together with the target file and callback. Any other code is ignored.
 */
package wifi.transfer;

import com.lorralia.blesdk.LORRALIABleFile;

import android.os.Message;

public final class FileChunkCallback implements ResultListener {
    public final TcpFileReceiver receiver;
    public final Object lock;
    public final byte[][] result;
    public final LORRALIABleFile file;
    public final TransferErrorDispatcher callback;

    public FileChunkCallback(TcpFileReceiver receiver, Object lock, byte[][] result, LORRALIABleFile file, TransferErrorDispatcher callback) {
        this.receiver = receiver;
        this.lock = lock;
        this.result = result;
        this.file = file;
        this.callback = callback;
    }

    @Override // wifi.transfer.ResultListener
    public void onStatus(Message message) {
        if (message.what == 2) {
            // The write and notifyAll happen under the same lock, so a thread waiting on lock sees
            // result[0] when it wakes.
            synchronized (this.lock) {
                this.result[0] = (byte[]) message.obj;
                this.lock.notifyAll();
            }
        } else if (message.what == 23) {
            this.receiver.onPacket(message, this.file, this.callback);
        }
    }
}
