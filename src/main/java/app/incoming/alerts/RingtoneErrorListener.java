package app.incoming.alerts;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.torvavel.driver.incoming.CaptainIncomingOrderService;

/**
 * The ringtone player failed while playing: the ringtone stops and, when allowFallback, the
 * default ringtone plays once, as playRingtone's catch does.
 */
public final class RingtoneErrorListener implements MediaPlayer.OnErrorListener {
    public final boolean allowFallback;
    public final CaptainIncomingOrderService service;

    public RingtoneErrorListener(boolean allowFallback, CaptainIncomingOrderService service) {
        this.allowFallback = allowFallback;
        this.service = service;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Uri failed = service.ringtoneUri;
        service.stopRingtone();
        Uri fallback = RingtoneManager.getDefaultUri(1);
        if (fallback == null) {
            fallback = Settings.System.DEFAULT_RINGTONE_URI;
        }
        if (allowFallback && !fallback.equals(failed)) {
            service.playRingtone(false, fallback);
        }
        return true;
    }
}
