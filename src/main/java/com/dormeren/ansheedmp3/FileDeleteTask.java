package com.dormeren.ansheedmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the UI thread whether all of them are gone.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the UI thread when the delete is done. */
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
