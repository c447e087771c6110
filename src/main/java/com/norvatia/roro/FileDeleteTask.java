/*
 * Deletes only the first path passed to execute. The result is false when the file did not exist
 * or could not be removed.
 */
package com.norvatia.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells its callback on
 * the main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean isSuccessful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(isSuccessful);
    }
}
