package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Receives the result of an AssetTrackInfoTask or NetworkTrackInfoTask.
 */
public interface TrackInfoTaskListener {
    void onRequestComplete(TrackMetadata metadata);
}
