package com.dalriLio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
