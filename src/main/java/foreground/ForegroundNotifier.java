package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundNotifier {
    /** API 34 and up: the foreground start with the service type that the manifest declares. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(72001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
