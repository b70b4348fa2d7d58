package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the music stream and gives it up again.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    /**
     * The same listener object is passed to abandon as to request, which is how the system pairs
     * the two calls.
     */
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @param durationHint AudioManager.AUDIOFOCUS_GAIN or one of the transient gains.
     * @return whether focus was granted.
     */
    public boolean requestFocus(int durationHint) {
        // Focus is asked for the music stream only, and any result but GRANTED counts as refused.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
