/*
 * Runs File.delete on an AsyncTask worker and hands the outcome to an optional callback on the
 * main thread.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is gone
 * afterwards counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and execute needs at least one or paths[0] throws.
        File file = new File(paths[0]);
        // A path that never existed also yields true, because exists() is false after the failed
        // delete.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
