/*
 * Worker service that writes one registered map to disk. AudioCacheService looks up the map by
 * FILENAME, AudioCacheMap.save writes it, and a local broadcast reports the result. Intents are
 * handled one at a time on the IntentService's worker thread, so two saves through this service
 * never overlap.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that
 * name. Answers SAVED or ERROR with FILENAME. AudioCacheService starts it as a foreground
 * service, so it enters the foreground at once, on AudioCacheService's "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "net.calsazo.quranSaudAlShuraim.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any intent is handled, which meets the platform's rule that a service
        // started with startForegroundService must call startForeground soon after it starts.
        enterForeground(this, R.id.audio_cache_saver_notification);
    }

    /** A service started with startForegroundService enters the foreground at once. */
    static void enterForeground(Service service, int notificationId) {
        // Each caller passes its own notification id, so the saver and the updater keep separate
        // foreground notifications.
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // With no map registered under that name, the answer is ERROR and the file is left
        // untouched.
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
