package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The player the audio service drives. Opening a source prepares it asynchronously; the
 * service hears of the prepared, completed and failed player through its listeners.
 */
public interface PlayerControls {

    enum PlayerCommand {
        SEEK_TO
    }

    /**
     * Ask before calling seekTo; MediaPlayerControls answers false for SEEK_TO on a live stream.
     */
    boolean supports(PlayerCommand command);

    void open(AssetFileDescriptor afd) throws IOException;

    /**
     * liveStream decides whether SEEK_TO is supported after this call.
     */
    void open(String pathOrUrl, boolean liveStream) throws IOException;

    void start();

    void pause();

    void seekTo(int ms);

    int getCurrentPosition();

    int getDuration();

    void setVolume(float volume);

    void release();
}
