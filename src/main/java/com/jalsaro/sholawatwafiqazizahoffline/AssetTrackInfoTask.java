/*
 * Reads the tags of one asset track off the main thread. doInBackground opens the descriptor's
 * byte range in a MediaMetadataRetriever and passes it to readTags; if any step throws, the result
 * stays TrackMetadata.empty().
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        TrackMetadata result = TrackMetadata.empty();
        AssetFileDescriptor afd = params[0];

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset descriptor covers only a range within a larger file, so the offset and
            // length keep the retriever on this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            result = readTags(retriever);
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result);
    }
}
