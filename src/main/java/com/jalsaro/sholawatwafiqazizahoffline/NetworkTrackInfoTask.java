/*
 * Reads a web track's tags on a worker thread through MediaMetadataRetriever; any failure, such as
 * an unreachable address, is logged and the empty metadata returned.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class NetworkTrackInfoTask extends TrackInfoTask<String> {
    public NetworkTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        TrackMetadata result = TrackMetadata.empty();

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The empty header map adds no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            result = readTags(retriever);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result);
    }
}
