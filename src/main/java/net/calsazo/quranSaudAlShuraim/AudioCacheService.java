/*
 * Keeps an in-memory map of audio download state for the named list in currentFileName, sends
 * downloads to FileDownloader, and loads and saves the list through AudioCacheLoader and
 * AudioCacheSaver. Each of those components answers with local broadcasts, which the four inner
 * receivers turn into map state changes, pending-set updates and changes to the activeDownloads
 * counter. A download runs this path: startDownload marks the URI QUEUED, raises the counter,
 * enters the foreground and adds the URI to pendingDownloads. Its DOWNLOADED, CANCELLED or ERROR
 * broadcast removes the URI and lowers the counter; at zero the service saves if changed and
 * leaves the foreground. Maps are shared by file name through the static audioCacheMaps registry,
 * since the saver is handed only a name. onCreate must register the receivers before any broadcast
 * matters, and onDestroy unregisters them before it saves and drops the map.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.calsazo.quranSaudAlShuraim.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every query method delegates to `cache` and falls back to a neutral value when it is null, which
 * is the case after onDestroy. lastChangeTime and lastSaveTime decide whether a save is due.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Handles FileDownloader broadcasts. One counts when its AUDIO_CACHE_FILENAME equals
     * currentFileName or when the current map already knows the URI. startDownload stamps
     * currentFileName into every request, so downloads started here for the current list always
     * count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME");

            // Relevant only if it's for the currently loaded file
            boolean currentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            // This block has no return, so the later action checks still run, but none can match
            // the same action string.
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Is this item relevant?
                if ((!currentFile) && (!cache.isCached(fromUri))) {
                    return;
                }

                String savePath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH");
                // Adding to the set makes the later DOWNLOADED, CANCELLED or ERROR broadcast treat
                // the URI as pending. A set ignores the URI if startDownload already added it.
                // This path does not raise activeDownloads, which is why the decrements below
                // clamp at zero.
                cache.setState(fromUri, CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, savePath);
            }

            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Is this item relevant?
                if ((currentFile) || (cache.isCached(fromUri))) {
                    String savePath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH");
                    // The flag is set before the state moves to DOWNLOADED, so anything reacting
                    // to the new state sees the flag already set.
                    cache.setFlag(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);

                    // Is this for autoplay?
                    boolean autoPlay;
                    autoPlay = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", false);
                    if (autoPlay) {

                        // Get the intent for autoplay
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignored
                            }
                        }
                    }

                    // Read before the removal below, because isPending looks in the same set. A
                    // download for the current file counts as pending even if its URI never
                    // reached the set.
                    boolean wasPending = (currentFile) || isPending(fromUri);

                    // An empty set is replaced by null. isPending and addPendingDownload both
                    // accept null, so null means "nothing pending".
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, savePath);

                    // Clamping at zero absorbs completions for URIs that raised no counter. When
                    // the last download ends, the changed map is saved and stopForeground(true)
                    // removes the progress notification.
                    if (wasPending) {
                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This check runs whether or not the branch above ran, so a URI known to the
                // current map but started for another list gets both the local update and this
                // forward.
                if (!currentFile) {
                    // Not currently active; need to send to the updater.
                    final String fileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME");
                    final String keyUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                    final String toPath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH");
                    // All three values must be non-empty; otherwise the completion for the other
                    // list is dropped without being forwarded.
                    if (fileName != null && !fileName.isEmpty() && keyUri != null && !keyUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateService = new Intent("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel with the request. The name, URI and path are
                            // then put under the keys the updater is sent, FILENAME, KEY and PATH.
                            updateService.putExtras(intent.getExtras());
                        }
                        updateService.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME", fileName);
                        updateService.putExtra("net.calsazo.quranSaudAlShuraim.extra.KEY", keyUri);
                        updateService.putExtra("net.calsazo.quranSaudAlShuraim.extra.PATH", toPath);
                        // startForegroundService is used because the updater is started while this
                        // app may be in the background; on API 26+ the started service must then
                        // call startForeground itself.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                    }
                }

                return;
            }

            // Progress only updates the notification; the map's stored progress is left alone.
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Is this item relevant?
                if ((currentFile) || (cache.isCached(fromUri))) {
                    long currentProgress = intent.getLongExtra("net.calsazo.quranSaudAlShuraim.extra.PROGRESS_BYTES", 0);
                    long totalProgress = intent.getLongExtra("net.calsazo.quranSaudAlShuraim.extra.TOTAL_BYTES", 0);
                    String savePath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH");
                    // The title is the last path segment. For example, "/data/audio/001.mp3" gives
                    // "001.mp3". The backslash is tried only when there is no forward slash, a
                    // path with neither separator is shown whole, and a null path gives empty
                    // text.
                    String fileTitle = "";
                    if (savePath != null) {
                        fileTitle = savePath;
                        int lastSlash = fileTitle.lastIndexOf('/');
                        if (lastSlash < 0) { lastSlash = fileTitle.lastIndexOf('\\'); }
                        if (lastSlash >= 0) {
                            fileTitle = fileTitle.substring(lastSlash + 1);
                        }
                    }

                    // Missing byte counts default to 0. The longs are narrowed to int because
                    // setProgress takes ints (max first, then current).
                    Notification cacheNotification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) totalProgress, (int) currentProgress, false)
                            .build();
                    // This is the same id passed to startForeground, so the foreground
                    // notification is updated in place rather than a second one appearing. The
                    // shared builder keeps this content text for later builds.
                    notificationManager.notify(R.id.audio_download_notification, cacheNotification);
                }

                return;
            }

            // The cleanup matches the DOWNLOADED case, but no client broadcast is sent here
            // besides whatever the state change produces.
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Is this item relevant?
                if ((currentFile) || (cache.isCached(fromUri))) {
                    cache.setState(fromUri, CacheState.CANCELLED);
                    boolean wasPending = (currentFile) || (isPending(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Is this item relevant?
                if ((currentFile) || (cache.isCached(fromUri))) {
                    cache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.ERROR_MESSAGE");
                    // A non-empty message is sent under the FILE extra. broadcastErrorMessage
                    // instead puts the URI under FILE and the text under ERROR_MESSAGE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorBroadcast);
                    } else {
                        // Without a message, clients get an ERROR with an empty FILE.
                        broadcastError();
                    }
                    boolean wasPending = (currentFile) || (isPending(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (wasPending) {
                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Acts only on the save named in savingFileName. Every outcome clears that name so startSaver
     * will accept the same file again, and every outcome starts any load deferred in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return; // Not interested
                }

                // Only a successful save moves lastSaveTime, to the time it was started, so a
                // change made while it ran still counts. After a cancel or an error,
                // isChangedSinceSave stays true and the next saveIfChanged tries again.
                lastSaveTime = saveStartTime;
                broadcastSaved(cacheFileName);
                // Cleared after broadcasting, so a listener reacting to SAVED that calls
                // saveIfChanged for the same file is still blocked by startSaver.
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // startLoader clears pendingFileName itself when the names match. The reset
                    // after it also covers a load that startLoader dropped as a duplicate.
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return; // Not interested
                }

                // lastSaveTime is left unchanged, so a later saveIfChanged sees the changes again.
                broadcastCancelled(cacheFileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(savingFileName)) {
                    return; // Not interested
                }

                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load for currentFileName comes from switchCache or
     * LOAD_CACHE. A merge-and-delete load comes from loadAndMerge and absorbs another stored list
     * into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    return;
                }

                // Is this a merge-and-delete operation?
                boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.MERGE_AND_DELETE", false);
                // A merge needs a different file from the current one and a map registered under
                // that name. If no map is found, nothing is merged and no LOADED broadcast is
                // sent.
                if (mergeAndDelete) {
                    boolean merged = false;

                    if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
                        AudioCacheMap newCache = AudioCacheService.findCache(cacheFileName);
                        if (newCache != null) {

                            // Adopt the loaded cache, merging the current one into it
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;
                                // The current map's entries are merged into the loaded one, which
                                // then becomes the current map. It is registered under
                                // currentFileName, so for a moment both names point to the same
                                // object, until the old name is removed below.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                registerCache(currentFileName, cache);
                            }

                            // Delete file list
                            final File fileToDelete = getFileStreamPath(cacheFileName);
                            final String pathToDelete = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Nothing to do
                                    }
                                });
                                deleteTask.execute(pathToDelete);
                            }

                            // Marking the absorbed list as not found makes later loadAndMerge
                            // calls for that name return at once.
                            markNotFound(AudioCacheService.this, cacheFileName);
                            if (cacheFileName != null && cacheFileName.length() > 0 && audioCacheMaps != null) {
                                audioCacheMaps.remove(cacheFileName);
                            }

                            merged = true;
                        }
                    }

                    if (merged) {
                        // Bumping the change time makes the merged map count as changed, so the
                        // next saveIfChanged writes it under currentFileName.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                    return;
                }

                // A plain load for a list the service has since switched away from is ignored.
                if (!cacheFileName.equals(currentFileName)) { return; }

                // switchCache looks the name up in the registry again. If the registered map is a
                // different object from the current one, the entries recorded since the switch are
                // merged into it before it becomes current.
                switchCache(cacheFileName, true);
                if (cacheFileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }

                // Marks the loaded result as changed so it is written back on the next
                // saveIfChanged.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(cacheFileName);

                // Clearing the name lets startLoader accept the same file again later.
                loadingFileName = "";
                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
                    return; // Not interested
                }

                broadcastCancelled(cacheFileName);
                loadingFileName = "";

                return;
            }

            // For a merge, the missing list is remembered so it is not requested again. For a
            // plain load, clients get an error and the fresh empty map that switchCache created
            // stays current.
            if ("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");

                // Is this a merge-and-delete operation?
                boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                    return;
                }

                // Same file we wanted to load?
                if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
                    return; // Not interested
                }

                broadcastError();
                loadingFileName = "";

                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Is this a merge-and-delete operation?
                boolean mergeAndDelete = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without marking the file not found, so a later
                // loadAndMerge retries it.
                if (mergeAndDelete) {
                    return;
                }

                // Same file we wanted to load?
                String cacheFileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                if (cacheFileName == null || !cacheFileName.equals(loadingFileName)) {
                    return; // Not interested
                }

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for completions forwarded from other lists. Only the
     * pending set and the counter change here; the current map's states are not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String keyUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) {
                    return;
                }

                final String toPath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.PATH");

                // Is this for autoplay?
                boolean autoPlay;
                autoPlay = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", false);
                if (autoPlay) {

                    // Get the intent for autoplay
                    PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Ignored
                        }
                    }
                }

                // Unlike FileDownloaderReceiver, only the pending set decides whether this counts;
                // currentFileName plays no part.
                boolean wasPending = isPending(keyUri);

                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                // DOWNLOADED is broadcast even when the URI was not pending.
                broadcastDownloaded(keyUri, toPath);

                if (wasPending) {
                    // Decrement active downloads and stop if empty
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String keyUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) { return; }

                // A cancel for a URI that is not pending changes nothing and sends nothing.
                if (isPending(keyUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement active downloads and stop if empty
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String keyUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) { return; }

                // As with a cancel, an updater error only clears the pending entry and lowers the
                // counter; no client broadcast is sent.
                if (isPending(keyUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * All setup happens in onCreate and the field initializers.
     */
    public AudioCacheService() {
    }

    /**
     * Every fresh AudioCacheMap in this class is built with this value.
     */
    static int defaultCapacity() {
        return 1024;
    }

    // Saves the running service's cache if it changed, or asks the service to do so
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent saveIntent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.ONLY_IF_CHANGED", true);
        context.startService(saveIntent);
    }

    /**
     * This and the getters below return neutral values without a map: false, "", CacheState.NONE,
     * -1 for progress, CacheItem.empty().
     */
    public final boolean isReady(String fromUri) {
        if (cache != null) {
            return cache.isReady(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getState(fromUri);
        }
        return CacheState.NONE;
    }

    @Override
    public final int getProgress(String fromUri) {
        if (cache != null) {
            return cache.getProgress(fromUri);
        }
        return -1;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * An empty path is ignored, and so is the current name. On the first named selection
     * (currentFileName empty), the unnamed map's entries are merged into the target. Otherwise the
     * old list is registered and saved under its own name before the switch, without merging.
     * Example: current "a", setActiveFile("b"): a is saved, then b is found in the registry or
     * loaded.
     */
    public final void setActiveFile(String filePath) {
        if (filePath.length() > 0) {
            if (cache != null) {
                if (filePath.equals(currentFileName)) {
                    return; // Nothing to do
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filePath, true);
                    return;
                }

                // Flush current cache
                flushCurrent();
            }

            // Switches cache, maybe loads
            switchCache(filePath, false);
        }
    }

    /**
     * Names recorded as not found, and the current name, are skipped. The result arrives as a
     * LOADED broadcast with MERGE_AND_DELETE, handled in AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filePath) {
        if (filePath.length() > 0) {
            if (isNotFound(this, filePath)) {
                return;
            }
            if (!filePath.equals(currentFileName)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", filePath);
                mergeIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }

    /**
     * This registry is static, so maps outlive a service instance and are visible to other
     * components in the process. It is null until the first registerCache and is created as a
     * ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * A null map removes the entry for that name; an empty or null name is ignored.
     */
    static public void registerCache(String filePath, AudioCacheMap cache) {
        if (filePath != null && filePath.length() > 0)  {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cache != null) {
                    audioCacheMaps.put(filePath, cache);
                } else {
                    audioCacheMaps.remove(filePath);
                }
            }
        }
    }

    /**
     * Stored in the "AudioCacheService" preferences under "notfound_" plus the name. apply()
     * writes asynchronously, and nothing in this class clears the mark.
     */
    static private void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) { return; }

        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or when no mark is stored.
     */
    static private boolean isNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) { return false; }

        boolean result = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            result = sharedPreferences.getBoolean("notfound_" + fileName, false);
        }
        return result;
    }

    /**
     * Returns null for an empty name, an uncreated registry or an unknown name.
     */
    static public AudioCacheMap findCache(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filePath);
            }
        }
        return null;
    }

    /**
     * Null whenever nothing is pending; see isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty name means no list has been chosen yet, which setActiveFile treats as the first
     * selection.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * Name of the save in flight, or "" when none. startSaver uses it to refuse a second save of
     * the same file.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when none; startLoader refuses a second load of the same
     * name.
     */
    private String loadingFileName;
    /**
     * Raised only by startForegroundNotification; lowered when a pending download ends, never
     * below zero.
     */
    private int activeDownloads;
    /**
     * Both times start at 0, so a new instance counts as unchanged until a status change or a load
     * bumps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight was started; its confirmation covers only changes made before. */
    private long saveStartTime;
    /**
     * Optional outside listener, told of each status change after the local broadcast is sent.
     */
    private StatusListener statusListener;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text set for one notification carries over to the next
     * build unless it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map this service adopts. It reports each delete result as DELETED or as an
     * error carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener must be declared above this line
     * or null would be passed. The status listener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Recording the change time here is what makes saveIfChanged see state changes.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel onCreate creates on API 26+.
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process get them.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String cacheFileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastStatusChange(String fromUri, CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers must parse it with CacheState.valueOf.
        statusIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.STATUS", state.name());
        statusIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void broadcastDownloading(String fromUri, String toSavePath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH", toSavePath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toSavePath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH", toSavePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        final Intent deleted = new Intent();
        deleted.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
        deleted.putExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deleted);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelled);
    }

    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty, so listeners get no URI with this generic error.
        errorBroadcast.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("net.calsazo.quranSaudAlShuraim.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent alreadyInCacheMessage = new Intent();
        alreadyInCacheMessage.setAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheMessage.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheMessage.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
        alreadyInCacheMessage.putExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyInCacheMessage);
    }

    /**
     * Does nothing unless a change is newer than the last confirmed save; an empty currentFileName
     * is then rejected by startSaver.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Saves unconditionally. registerCache also runs again inside startSaver, so the registry
     * holds the map before the saver looks it up.
     */
    private void flushCurrent() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Adopts the map registered under filePath. It merges the current map into it only when
     * mergeExisting is true and they differ. With no registered map, a fresh one is made,
     * registered and filled by the loader in the background. currentFileName is set last, after
     * the map is in place.
     */
    private void switchCache(String filePath, boolean mergeExisting) {
        boolean foundCache = false;
        AudioCacheMap newCache = AudioCacheService.findCache(filePath);
        if (newCache != null) {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            // Merge this cache into current cache
            if (mergeExisting && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
            foundCache = true;
        }

        if (!foundCache) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filePath, cache);
            startLoader(filePath);
        }
        currentFileName = filePath;
    }

    /**
     * Example: a change at 1000 and a save started at 1200 and confirmed give lastSaveTime 1200,
     * so this is false. A change at 1300 makes it true again.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The current map is saved under whatever name is given, so a SAVE_CACHE naming another file
     * registers and saves this map under that name.
     */
    private void saveCache(String filePath) {
        startSaver(filePath, cache);
    }

    /**
     * A second save for the file already being saved is dropped, not queued; its changes stay
     * unsaved for the next saveIfChanged. The intent carries only the file name, so the map is put
     * in the registry under that name first.
     */
    private void startSaver(String filePath, AudioCacheMap cacheMap) {
        if (filePath != null && filePath.length() > 0 && cacheMap != null && !filePath.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filePath, cacheMap);
            saveIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", filePath);
            savingFileName = filePath;
            // Taken just before the saver starts, so a change made while it runs is newer than the
            // confirmed save time.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * A request for the name already loading is dropped; loadingFileName is cleared only by the
     * loader receiver's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handling.
     */
    final void startLoader(String filePath) {
        if (filePath != null && filePath.length() > 0 && !filePath.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME", filePath);
            loadingFileName = filePath;
            startService(loadIntent);

            // This is why we don't need another confirmation after a load completes
            if (filePath.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Never overwrites and passes no autoplay intent, so autoplay here relies on the AUTOPLAY flag
     * alone.
     */
    public final boolean downloadFile(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * A URI already in pendingDownloads returns true at once and leaves the counter alone. Only a
     * call that queues a download raises activeDownloads and enters the foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            // Already pending
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // A ready item whose file still exists is reported as ALREADY_IN_CACHE without any
                // download, counter change or foreground start. If the file is gone, the download
                // goes ahead.
                if (cache.isReady(fromUri)) {
                    String existing = cache.getFilePath(fromUri);
                    File existingFile = new File(existing);
                    if (existingFile.exists()) {
                        // Nothing to do
                        cache.setState(fromUri, CacheState.READY);

                        broadcastAlreadyInCache(fromUri, existing);
                        return true;
                    }
                }
            }

            // Checked before the counter is raised, so a failure here leaves activeDownloads and
            // the foreground state unchanged.
            if (!StorageChecker.isStorageAvailable()) {
                return false;
            }

            // Raises activeDownloads and enters the foreground before FileDownloader starts. The
            // notification text stays empty until the first PROGRESS.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            cache.setState(fromUri, CacheState.QUEUED);

            // Write to a temp file
            new File(cache.getDirectory()).mkdirs();

            // The temporary path is stored as the item's path and read back for TO_PATH, so the
            // map and the downloader agree on it.
            String path = cache.getTempPath(fromUri);
            cache.setFilePath(fromUri, path);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TO_PATH", cache.getFilePath(fromUri));
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", autoPlay);
            // This stamp is what FileDownloaderReceiver compares with currentFileName to decide
            // whether the broadcast concerns the current list.
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader itself never overwrites
            downloadIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.OVERWRITE", false);

            // An HTML response is listed as unacceptable.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("net.calsazo.quranSaudAlShuraim.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(downloadIntent);

            // Added last, so a failure earlier in this method leaves nothing pending.
            addPendingDownload(fromUri);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only ready items are considered. The call returns true even when the path is empty, in which
     * case nothing is done. A successful delete clears the flag and sets READY, and a file that is
     * already gone gets the same update without a task.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && StorageChecker.isStorageAvailable()
                && cache.isReady(fromUri)) {

            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File existingFile = new File(path);
                if (existingFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setFlag(fromUri, false);
                                cache.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // Already gone
                    cache.setFlag(fromUri, false);
                    cache.setState(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each setter below silently does nothing after onDestroy, when cache is null.
     */
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setState(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressAndState(fromUri, progress, status);
        }
    }

    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromUri, flag);
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on API 26+; low importance, no badge, lights or vibration, hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // Replaces a null or EMPTY map, and in every case attaches the status listener that the
        // field initializer leaves unset.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered once. The saver and loader names are reset as
        // their receivers are registered, so no old in-flight name blocks new work.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.calsazo.quranSaudAlShuraim.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only keeps the service started. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFileName when FILENAME is missing. SAVE_CACHE with ONLY_IF_CHANGED saves only if
        // isChangedSinceSave.
        String action = intent.getAction();
        if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.START")) {
            // nothing to do
            ;
        } else if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.LOAD_CACHE")) {
            String newFilePath = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
            if (newFilePath == null || newFilePath.length() == 0) {
                newFilePath = currentFileName;
            }
            startLoader(newFilePath);
        } else if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.SET_ITEM")) {
            // Not implemented
        } else if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT may be absent, in which case startDownload gets null and adds no
            // intent to the download.
            startDownload(fromUri, overwrite, autoPlay, (PendingIntent) intent.getParcelableExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("net.calsazo.quranSaudAlShuraim.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // Prevent restarts if terminated
        return START_NOT_STICKY;
    }

    /**
     * Each increment is paired with startForeground under one id, so extra downloads replace the
     * notification rather than adding more.
     */
    private void startForegroundNotification(Notification cacheNotification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, cacheNotification);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: with no set or a null URI, nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The state, pending set and counter
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState currentState = cache.getState(fromUri);
            if (currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.calsazo.quranSaudAlShuraim.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Receivers are unregistered first so no callback sees the null map. saveIfChanged runs after
     * savingFileName is cleared, so an earlier save cannot block it, and before cache is nulled,
     * because startSaver registers that map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners keeps a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders get a wrapper that exposes this instance as AudioCache.
        return new ServiceBinderWrapper<AudioCache>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
