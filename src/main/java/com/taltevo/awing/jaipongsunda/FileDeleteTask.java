package com.taltevo.awing.jaipongsunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread. The result comes back on the main thread, because the
 * listener updates the cache store and sends broadcasts.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null)
            listener.onResult(success);
    }
}
