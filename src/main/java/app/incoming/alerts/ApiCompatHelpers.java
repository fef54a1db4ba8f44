package app.incoming.alerts;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

public final class ApiCompatHelpers {
    /** API 33 and up: the ringtone picker's result. */
    public static Uri getPickedUri(Intent intent) {
        return intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class);
    }
}
