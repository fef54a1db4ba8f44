package channels;

import android.app.NotificationChannel;

public final class ChannelRegistrar {
    /** The channel makes no sound: the alert service plays the ringtone itself. */
    public static void register(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
