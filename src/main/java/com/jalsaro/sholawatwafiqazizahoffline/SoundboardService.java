/*
 * Plays soundboard clips as an AudioService subclass. Intent actions arriving in onStartCommand
 * are dispatched to the base class operations, and each action string has a matching getter.
 * onPrepared marks the state Playing, puts the clip title in the notification and starts playback.
 * A play request while a clip is already playing first seeks back to 0, so pressing the same
 * action restarts the clip. Audio focus is requested as transient with ducking, and the playback
 * callbacks are left empty.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For example, a title of "Clip" gives "Clip (" + the playing string + ")".
        String format = "%s (%s)";
        setNotificationText(String.format(format, getCurrentTitle(), getString(R.string.audio_notification_playing)));
        startPreparedPlayback();
    }

    @Override
    final int getSessionType() {
        // Fixed value handed to the base class; this subclass always reports session type 1 and
        // foreground id 2.
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares against the same literals, so changing any action string means
        // changing it in both places.
        return "com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.REWIND";
    }


    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onProgressUpdate(String progressText, long newProgress) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // rewind if necessary
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerControls.PlayerCommand.SEEK_TO))
            player.seekTo(0);

        super.startPlayback(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and the method still returns START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;        // Don't restart
    }


    @Override
    final void updateFocusState() {
        // Requests focus only when not already focused; a failed request leaves the state
        // unchanged, so the next call tries again.
        if (focusState != AudioFocusState.Focused) {
            // Transient-may-duck lets other audio lower its volume instead of stopping during a
            // short clip.
            if (audioFocus != null && audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                focusState = AudioFocusState.Focused;
        }
    }
}
