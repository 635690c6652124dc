/*
 * Worker service that records a finished download in a cache file other than the active one. It
 * first takes the map registered under AUDIO_CACHE_FILENAME, or else reads the file through
 * AudioCacheMap.load, or else starts an empty map; it sets KEY's path, flag and state, saves the
 * map, and broadcasts the outcome. Like AudioCacheSaver, it enters the foreground from onCreate
 * before any intent is handled.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the active one. The registered map of that name is used when there is one, else the file
 * is read (a missing file starts an empty map); the map is then written back to the file.
 * Answers SAVED or ERROR with all the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.calsazo.quranSaudAlShuraim.extra.KEY";
    private static final String EXTRA_PATH = "net.calsazo.quranSaudAlShuraim.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action, or a null intent, gets no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String keyUri = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; any other read error goes to ERROR
                    // without saving.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // The state is set last because setState notifies the status listener, which then
            // finds the path and the flag already set. A map read from the file has no listener,
            // so it notifies no one.
            map.setFilePath(keyUri, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(keyUri, true);
            map.setState(keyUri, CacheItem.CacheState.DOWNLOADED);

            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied back, so a receiver gets KEY, PATH and any autoplay
        // extras without keeping them itself.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
