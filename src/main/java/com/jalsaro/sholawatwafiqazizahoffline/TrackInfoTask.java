package com.jalsaro.sholawatwafiqazizahoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that get a track's metadata in the background.
 *
 * @param <Params> what the task reads the metadata from
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    /**
     * Held until the task ends, so it outlives the caller if nothing cancels the task.
     */
    private final TrackInfoTaskListener listener;

    TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, so the listener may touch views.
        listener.onRequestComplete(metadata);
    }

    /**
     * Read the track's tags from a retriever whose data source is set, then release it.
     *
     * @param retriever the retriever
     * @return the metadata, with the track's title as the stream title, or empty() when it has none.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // Starts as the shared empty instance; a null or empty title keeps it.
        TrackMetadata result = TrackMetadata.empty();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

        if ((title != null) && (title.length() > 0)) {
            result = new TrackMetadata(title);
        }
        try {
            // The retriever must not be used after this. A failing release is only logged, so tags
            // already read are still returned.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result);
    }
}
