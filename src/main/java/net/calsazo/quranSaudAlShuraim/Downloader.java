/*
 * Fetches one HTTP URL into a given file on its own thread and reports back through a Handler
 * bound to the main looper. start() launches the worker, and cancel() only sets a flag that the
 * copy loop polls. download() folds every outcome into one status code, where 0 means success. It
 * then posts both listener calls in a single Runnable, so they arrive together and in order.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on a worker thread. The listener hears on the main thread: a failed
 * download first gets onDownloadStatus with a negative code, then every download ends in
 * onDownloadResult, whose file is null unless the download completed.
 */
public class Downloader {
    /** The connection could not be made or broke off. */
    static final int STATUS_CONNECTION_FAILED = -1;
    /** cancel() was called before the download completed. */
    static final int STATUS_CANCELLED = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int STATUS_HTTP_ERROR = -3;

    public interface DownloadListener {
        void onDownloadStatus(String url, int statusCode);
        void onDownloadResult(DownloadResult result);
    }

    private final String url;
    private final File file;
    private final DownloadListener listener;
    /**
     * Bound to the main looper whatever thread constructs the Downloader, so listener calls never
     * run on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the worker's loop sees a cancel() made from the main thread without locking.
     */
    private volatile boolean cancelled;

    public Downloader(String url, File file, DownloadListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() { download(); }
        }, "Downloader").start();
    }

    public void cancel() { cancelled = true; }

    private void download() {
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_HTTP_ERROR;
                } else {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // The flag is checked before every read, so after a cancel no further
                        // bytes are fetched or written.
                        for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_CONNECTION_FAILED;
        }
        // Checked again after the transfer, so a cancel that lands after the last write still wins
        // over success or any error code, and the file is then deleted.
        if (cancelled) { status = STATUS_CANCELLED; }
        if (status != 0) { file.delete(); }
        final int statusCode = status;
        // For example, an HTTP 404 gives status -3 and the file is deleted. The listener then gets
        // onDownloadStatus(url, -3), followed by a result with a null file.
        final DownloadResult result = new DownloadResult(status == 0 ? file : null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (statusCode != 0) { listener.onDownloadStatus(url, statusCode); }
                listener.onDownloadResult(result);
            }
        });
    }
}
