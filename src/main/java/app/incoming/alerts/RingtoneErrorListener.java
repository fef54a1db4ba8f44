package app.incoming.alerts;

import android.media.MediaPlayer;

import com.torvavel.driver.incoming.CaptainIncomingOrderService;

/**
 * The ringtone player failed while playing: the ringtone stops and, when allowFallback, the
 * default ringtone plays once, through the same ringtoneFailed as playRingtone's catch.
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
        service.ringtoneFailed(allowFallback, service.ringtoneUri);
        return true;
    }
}
