package app.incoming.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** The notification channels and the API 26 audio-focus calls of the alerts. */
public final class IncomingAlertHelpers {
    public static final String ORDER_OFFERS_CHANNEL_ID = "captain_incoming_orders";

    /**
     * Called before each channel is built. The helpers keep no state between channels (each
     * create method builds a new one), so there is nothing left to clear.
     */
    public static void reset() {}

    public static NotificationChannel createOrderOffersChannel() {
        return new NotificationChannel(ORDER_OFFERS_CHANNEL_ID, "عروض الطلبات", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("تنبيه الكابتن بالطلبات الواردة");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void makeLockscreenPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static NotificationChannel createDeliveryNotesChannel() {
        return new NotificationChannel("delivery_notes", "ملاحظات التوصيل", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createCustomerChatChannel() {
        return new NotificationChannel("customer_chat", "محادثة العملاء", NotificationManager.IMPORTANCE_HIGH);
    }

    /** A builder on the order offers channel. */
    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context, ORDER_OFFERS_CHANNEL_ID);
    }

    /** Transient focus that others may duck under, as the pre-26 request asks. */
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static int requestAudioFocusFor(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }

    public static int abandonAudioFocusFor(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }
}
