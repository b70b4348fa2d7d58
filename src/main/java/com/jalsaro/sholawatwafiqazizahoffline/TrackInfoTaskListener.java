package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Receives the result of a TrackInfoTask.
 */
public interface TrackInfoTaskListener {
    /**
     * Called on the main thread from TrackInfoTask.onPostExecute.
     */
    void onRequestComplete(TrackMetadata metadata);
}
