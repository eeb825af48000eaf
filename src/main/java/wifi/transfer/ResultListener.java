/*
 * A one-method callback that receives Android Message objects.
 */
package wifi.transfer;

import android.os.Message;

/** Receives the device's status and data messages (what = command code, obj = payload bytes). */
public interface ResultListener {
    void onStatus(Message message);
}
