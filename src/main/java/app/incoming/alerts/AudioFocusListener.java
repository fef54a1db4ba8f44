package app.incoming.alerts;

import android.media.AudioManager;

/**
 * The alert's audio-focus listener. The ringtone keeps ringing whatever else takes the focus, as
 * a phone's does: a missed order costs more than a sound over another app's.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {}
}
