/*
 * Runs on the IntentService worker thread. It opens the app-private file named by EXTRA_FILENAME,
 * decodes it with AudioCacheMap.read and broadcasts a LOADED intent carrying the map; if opening
 * or reading throws IOException, it broadcasts ERROR instead. Both replies carry the file name, so
 * a receiver can match the reply to its request.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from an app-private file and broadcasts it with the
 * file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent msgIntent = new Intent();
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        DataInputStream in = null;
        // The inner finally closes the stream whether or not reading succeeds. An IOException from
        // close also reaches the outer catch, so the action becomes ERROR even though the map
        // extra is already attached.
        try {
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                msgIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
                msgIntent.setAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.LOADED");
            } finally {
                if (in != null)
                    in.close();
            }
        } catch (IOException e) {
            // A missing file, as before the first save, ends here too.
            msgIntent.setAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.ERROR");
        }
        // Reached after both the success path and the IOException path.
        sendBroadcast(msgIntent);
    }
}
