package com.jalsaro.sholawatwafiqazizahoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the
 * outcome on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file could not be deleted, including when it
        // does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; callback must not be null.
        callback.onComplete(success);
    }
}
