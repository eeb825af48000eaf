/*
 * Keeps reminder notifications and their channel on one id. newBuilder ties notifications to
 * CHANNEL_ID, and createChannel followed by configureChannel builds the channel to register.
 * getChannel returns null until a channel with that id has been registered.
 */
package app.ble2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The todo reminders' notification channel (API 26). */
public final class NotificationCompatHelper {
    public static final String CHANNEL_ID = "todo_sync";

    private NotificationCompatHelper() {
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    /** The channel needs nothing set up before it is created. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "待办提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Vibration only takes effect if it is set before the channel is registered with the
     * NotificationManager.
     */
    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("录音中提取的待办与到期提醒");
        channel.enableVibration(true);
    }
}
