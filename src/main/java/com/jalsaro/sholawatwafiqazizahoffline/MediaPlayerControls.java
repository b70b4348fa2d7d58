/*
 * Wraps one MediaPlayer that reports back to the audio service, which the constructor registers
 * for prepared, completion and error events; each open prepares asynchronously, so starting
 * playback has to wait for the service's onPrepared handler.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * PlayerControls over android.media.MediaPlayer. A live stream cannot be sought.
 */
public class MediaPlayerControls implements PlayerControls {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean liveStream;

    public MediaPlayerControls(AudioService service) {
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    @Override
    public boolean supports(PlayerCommand command) {
        // liveStream is set only by the string open, so SEEK_TO is refused while the last such
        // source was a live stream.
        return (command != PlayerCommand.SEEK_TO) || !liveStream;
    }

    @Override
    public void open(AssetFileDescriptor afd) throws IOException {
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // MediaPlayer keeps its own handle once setDataSource returns, so the descriptor is
            // closed here whether the call succeeded or threw.
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    public void open(String pathOrUrl, boolean liveStream) throws IOException {
        this.liveStream = liveStream;
        mediaPlayer.setDataSource(pathOrUrl);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void setVolume(float volume) {
        // The same level goes to the left and right channels.
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }
}
