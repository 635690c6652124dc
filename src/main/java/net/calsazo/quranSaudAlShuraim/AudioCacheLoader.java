/*
 * Worker service that turns one cache file into a registered AudioCacheMap and reports the
 * outcome. Each intent is handled on the IntentService's single worker thread, one at a time:
 * AudioCacheMap.load reads the file, AudioCacheService.registerCache takes the map, and a local
 * broadcast tells listeners which of the three results happened.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "net.calsazo.quranSaudAlShuraim.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.calsazo.quranSaudAlShuraim.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all, not even ERROR.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // openFileInput throws FileNotFoundException for a missing file, and an unknown state
            // name in the file throws IllegalArgumentException from valueOf; in both cases nothing
            // is registered.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action is the prefix plus the result, e.g. "...AudioCacheLoader.broadcast.LOADED".
        // Receivers must list CATEGORY_DEFAULT, because every category of a broadcast must be in a
        // filter for it to match.
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only passed through so the receiver knows what to do with the loaded map;
        // this service does not act on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
