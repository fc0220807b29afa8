/*
 * Runs the deletions on an AsyncTask worker thread and passes the combined result to the callback
 * given at construction.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread whether all of
 * them were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void processDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for ( String path : paths ) {
            // The non-short-circuit &= still tries every path after a failure: if a fails and b
            // succeeds, both are attempted and the result is false. With no paths the result is
            // true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.processDeleteResult(deleted);
    }
}
