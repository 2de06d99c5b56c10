/*
 * Runs file deletions as an AsyncTask. doInBackground deletes every path on a worker thread and
 * returns one combined result, which onPostExecute passes to the optional callback on the main
 * thread.
 */
package com.melsatec.terimeri.fullbas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether all of them
 * are gone.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted, and only a failed delete of an
            // existing file marks the batch as failed; the remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onDeleted(isSuccess);
        }
    }
}
