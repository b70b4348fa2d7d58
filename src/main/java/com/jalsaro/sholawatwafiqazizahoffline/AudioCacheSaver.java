/*
 * Runs on the IntentService worker thread. It takes the AudioCacheMap parcelled in
 * EXTRA_AUDIO_CACHE and writes it with AudioCacheMap.write into the app-private file named by
 * EXTRA_FILENAME; MODE_PRIVATE replaces any earlier contents. It then broadcasts SAVED or ERROR
 * together with the file name.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to an app-private file and broadcasts the
 * outcome with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map arrives rebuilt through the Parcelable CREATOR, so changes the sender makes to
        // its own map afterwards are not in it.
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = "com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.SAVED";
        DataOutputStream out = null;
        try {
            try {
                out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                // An IOException from opening, writing or closing switches the reply to ERROR, and
                // the stream is closed either way.
                cache.write(out);
            } finally {
                if (out != null)
                    out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.ERROR";
        }
        Intent msgIntent = new Intent(action);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(msgIntent);
    }
}
