/*
 * Handles each intent on the IntentService worker thread. It opens the track's bytes from the app
 * assets or from the cache's temp path, copies them into the public folder for the requested type,
 * registers the copy in the media store with that type's flag, and makes it the system default.
 * The broadcast action starts as ERROR and becomes RINGTONE_SET only after the media store insert
 * returns a uri. After an IOException the ERROR broadcast is still sent.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.AUDIO_ITEM");
        // An optional asset subfolder; null or empty means the asset sits at the root of the
        // assets.
        String folder = intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.AUDIO_FOLDER");
        // 1=ringtone, 2=notification, 4=alarm: the values of RingtoneManager's TYPE_ constants.
        int type = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.ERROR";

        try {
            InputStream in;
            if (item.isAsset()) {
                String fileName = item.uri;
                // For example, folder "tones" with uri "high.mp3" opens the asset
                // "tones/high.mp3".
                if ((folder != null) && (!"".equals(folder))) {
                    fileName = folder + "/" + fileName;
                }
                in = getAssets().open(fileName);
            } else {
                // A web file must have been downloaded; the cache keeps it under this path.
                in = new FileInputStream(AudioCacheMap.EMPTY.getTempPath(item.uri));
            }

            // Any type other than NOTIFICATION or ALARM uses the Ringtones folder.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; it is also false when the folder already
            // exists.
            dir.mkdirs();
            // Only the last path segment of the uri becomes the file name, so a file with the same
            // name in that folder is overwritten.
            File file = new File(dir, new File(item.uri).getName());

            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, and the loop ends on any count of zero
                // or less.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The streams are closed in this finally block, so they are closed even when a
                // read or write throws.
                out.close();
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The three flags are set from the requested type, so each of the three known types
            // sets only its own flag.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The insert returns null when no row is added; the default sound then stays as it was
            // and ERROR is broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                // The type chooses which default is replaced: the ringtone, the notification sound
                // or the alarm sound.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(action);
        // CATEGORY_DEFAULT is added so that receivers whose filters list this category match the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
