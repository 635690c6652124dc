/*
 * Queues file downloads on IntentService's single worker thread and answers each request only
 * through local broadcasts. Cancellation is split across threads: onStartCommand marks a URI in
 * the shared cancelledUris set as soon as a CANCEL arrives. onHandleIntent checks and clears that
 * mark before connecting and between reads. Every reply is built by answer(), which copies the
 * request's identifying extras, so a receiver can tell which of several queued downloads a
 * broadcast belongs to.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time. It sends DOWNLOADING once the
 * server accepted the request, PROGRESS now and then, and ends with DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE). Every broadcast carries FROM_URI and TO_PATH and echoes
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A response other than 200, or of a type in
 * UNACCEPTABLE_MIME_TYPES, is an error; an existing TO_PATH is only replaced when OVERWRITE is
 * set. A partial file is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "net.calsazo.quranSaudAlShuraim.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    /**
     * Extra keys shared by requests and replies; a CANCEL needs only FROM_URI.
     */
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast transfer does not send one broadcast per
     * 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs asked to cancel. Filled on the main thread by onStartCommand, because a CANCEL queued
     * behind the download would come too late; the download checks it between reads.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marks by FROM_URI only, so every queued or running download of that URI sees the
            // same mark, whatever its TO_PATH; the first one to check it removes it.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The CANCEL intent still goes to super so it is queued, which later lets onHandleIntent
        // clear a mark that no download consumed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Its download is over by now; the mark must not cancel a later one.
            cancelledUris.remove(fromUri);
            return;
        }
        // A download queued before the CANCEL but not yet started ends here without connecting.
        // For example, with A running, B queued and B cancelled, B is skipped as soon as A
        // finishes.
        if (cancelledUris.remove(fromUri)) {
            broadcastManager.sendBroadcast(answer("CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Without OVERWRITE an existing file is left untouched, and the ERROR message carries its
        // path as the detail.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(intent, file.getPath());
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + responseCode);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, contentType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is what
            // PROGRESS reports as the total.
            long totalBytes = connection.getContentLength();
            broadcastManager.sendBroadcast(answer("DOWNLOADING", intent));

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any existing file, which is why the OVERWRITE check had
            // to come earlier.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long doneBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read but before its write, so the buffer just read is
                    // dropped. A read that blocks delays the cancel until data or an error
                    // arrives.
                    if (cancelledUris.remove(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    doneBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first buffer always reports. For
                    // example, with reads at t, t+200 ms and t+600 ms, only the first and third
                    // send PROGRESS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = answer("PROGRESS", intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent, so a receiver never finds
                // a truncated file at TO_PATH.
                file.delete();
                broadcastManager.sendBroadcast(answer("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Any IOException, from connecting, reading or writing, deletes TO_PATH and becomes
            // ERROR with the exception text as detail.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String detail) {
        // The message is the download_failed string formatted with the detail, such as "HTTP 404"
        // or the rejected content type.
        Intent error = answer("ERROR", request);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.download_failed, detail));
        broadcastManager.sendBroadcast(error);
    }

    private Intent answer(String what, Intent request) {
        // The action is the broadcast prefix plus the event name, for example ending in ERROR.
        // Because of the added DEFAULT category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match.
        Intent answer = new Intent(BROADCAST_PREFIX + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        answer.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        answer.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        answer.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // AUTOPLAY_INTENT is passed on as given, and left out of the reply when the request has
        // none.
        Parcelable autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoPlayIntent != null) {
            answer.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        return answer;
    }
}
