/*
 * Runs each download on the IntentService's single worker thread, one request at a time, while
 * cancel requests are read on the main thread as they arrive. The two sides share only the
 * volatile downloadingUri and cancelled fields: the worker publishes which uri it is fetching, the
 * main thread raises the flag, and the copy loop polls it. A download broadcasts DOWNLOADING once
 * its response is accepted and ends with one of CANCELLED, DOWNLOADED or ERROR, each carrying the
 * source uri.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP(S) to a local path and broadcasts its progress.
 * The file is written under a partial name first and renamed when complete, so
 * a cancelled or failed download never leaves a file at the target path.
 */
public class FileDownloader extends IntentService {
    static final String CANCEL_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.action.CANCEL";
    /**
     * Uri the worker is fetching, null between downloads; volatile because onStartCommand reads it
     * on the main thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, as it arrives: queued behind the running
        // download it would only be seen once that download had finished.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel matches only the download in progress; one for a uri still waiting in the
            // queue, or already finished, changes nothing.
            if (uri != null && uri.equals(downloadingUri))
                cancelled = true;
        }
        // The cancel intent still goes on to the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        File partFile = new File(toPath + ".part");
        // Reset before downloadingUri is published, so a matching cancel can only arrive after the
        // reset and is never wiped by it, and a flag left from an earlier download does not carry
        // over.
        cancelled = false;
        downloadingUri = fromUri;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the media type is compared, trimmed and lowercased, so "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg"; a response without a Content-Type passes.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            sendBroadcast(message("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADING", fromUri)
                    .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            int count;
            // The flag is polled before every read, so a cancel stops the copy within one
            // 8192-byte buffer once the current read returns.
            while (!cancelled && (count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Closed before the rename so all bytes are written first; nulling it keeps finally
            // from closing it a second time.
            out.close();
            out = null;
            // A cancel seen after the last read still discards the file, even though it arrived
            // whole.
            if (cancelled) {
                partFile.delete();
                sendBroadcast(message("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.CANCELLED", fromUri));
            } else if (partFile.renameTo(new File(toPath))) {
                Intent msgIntent = message("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADED", fromUri);
                msgIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                msgIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                sendBroadcast(msgIntent);
            } else
                throw new IOException("Unable to rename " + partFile + " to " + toPath);
        } catch (IOException e) {
            // Also reached before the part file exists, for a malformed URL or a refused
            // connection; deleting a missing file just returns false.
            partFile.delete();
            sendBroadcast(message("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.ERROR", fromUri)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
            downloadingUri = null;
        }
    }

    private Intent message(String action, String fromUri) {
        Intent msgIntent = new Intent(action);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return msgIntent;
    }
}
