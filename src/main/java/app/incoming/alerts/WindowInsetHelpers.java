package app.incoming.alerts;

import android.app.Notification;

public final class WindowInsetHelpers {
    /** API 31 and up: the foreground notification shows at once. */
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
