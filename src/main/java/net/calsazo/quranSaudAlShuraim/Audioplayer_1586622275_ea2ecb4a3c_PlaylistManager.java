/*
 * Loads, expands and saves a single playlist on a background worker, and reports each outcome to
 * the app through local broadcasts. A LOAD reads a playlist file, optionally rejecting it by age,
 * and makes it the current playlist. A later EXPAND builds a fuller playlist from four
 * string-array resources on top of that current one, and can then save it to a file. Every state
 * change is written both to a volatile field and to SharedPreferences, so static queries can
 * report progress without a service instance. CANCEL is caught in onStartCommand, before it
 * reaches the queue, and flags the loader and expander in place.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager extends IntentService {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long. It
     * applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;   // 24h
    private static final String PACKAGE_PREFIX = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622275_ea2ecb4a3c.";
    private static final String EXTRA_PACKAGE_PREFIX = "net.calsazo.quranSaudAlShuraim.";
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    /**
     * Actions and broadcast names all begin with this prefix, so receivers elsewhere can build the
     * same strings from it.
     */
    public static String getActionPrefix() { return PACKAGE_PREFIX + "PlaylistManager."; };

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is intercepted earlier in onStartCommand.
     */
    private static final String ACTION_LOAD              = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND            = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE              = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL            = getActionPrefix() + "action.CANCEL";

    /**
     * Results go out as local broadcasts with CATEGORY_DEFAULT. Failures all use ERROR, apart from
     * a load that ends with no playlist, which uses PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PREFIX         = getActionPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than the action names, so senders and receivers must use
     * these constants rather than the action prefix.
     */
    private static final String EXTRA_FILENAME            = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS              = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    /**
     * It is static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * This in-memory copy goes into broadcast extras; the persisted copy is what readStatus
     * returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager() {
        super("Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager");
    }

    /* @param context used to access the application
       @param filename the name of the playlist file on the filesystem to load
       @return           an intent with which to call this service */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 switches the staleness check off, so files loaded through this intent are
        // never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* @param filename the name of the playlist file on the filesystem to load
       @param maxAgeMilliSecs the maximum age (in milliseconds) for the file on the filesystem to be
                                      used.  If it is older than this value, a null Playlist is
                                      returned.  If 0, it is ignored.
       @return  a Playlist instance for the file */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field, not a local, so onDestroy and onStartCommand can
        // cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;

            try {
                // The time is taken before loading. A file timestamp written during the load would
                // therefore give a negative age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (false == loader.isCancelled() && false == loader.isFailed()) {
                    long fileAgeMilliSecs = currentTimeMilliSecs - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago,
                    // the age exceeds the limit, so the status becomes STALE and null is returned.
                    // A negative age, from a timestamp in the future, is treated as stale too.
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Note that this is the playlist for the *unexpanded* version
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the unexpanded playlist here, before
                        // onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }   // if not cancelled or failed
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled without throwing, the caller reports it, and null
                // is returned.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {   // other IOExceptions
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This is reached only after an exception; the normal path has already returned with
            // its status set.
            setStatus(newStatus);
        }
        return playlist;
    }   // loadPlaylist

    /* @param context is used for access to the stored state
       @return current status of the PlaylistManager */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // Only saveStatus writes this key, always with an enum name. valueOf therefore
                // finds a match unless a constant has since been renamed or removed, in which case
                // it throws.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /* @param filename to be used in the notification that this playlist has been saved
       @apiNote broadcast a notification that this playlist has been saved */
    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* @param filename       added to the error notification if not null
       @param playlistId     added to the error notification if not null */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller must call setStatus before sendError
        // for the broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /* Stores the status under the given key in the shared preferences
       @param key    preference key
       @param status status to store */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    /* @param  playlist the playlist to keep as the current one */
    static void setCurrentPlaylist(Playlist playlist) { Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.currentPlaylist = playlist; }

    /* @param playlist   that has been expanded
       @param filename to save the playlist to */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast. Nothing is written in that case.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field that may still hold the load's loader. While the status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }   // savePlaylist

    /* @param status current status from the PlaylistManager */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are updated together, so broadcasts and static
        // queries agree.
        this.status = status;
        saveStatus("STATUS", status);  // this should be the only place we call this
    }

    /* @return the current playlist */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /* The status queries read the state stored in the SharedPreferences
       @param context is used to access the state
       @return        true if the PlaylistManager is currently expanding its playlist */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    /**
     * EXPANDING counts as busy for both loading and saving, because an expand can end in a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } 

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every send in this class has a manager to
        // use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading is not stopped while saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state field directly, the same way
            // onStartCommand does it.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even during the save that follows an
        // expand.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time, so a LOAD
        // and an EXPAND never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // it to 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancelled flag set by CANCEL is checked, and so is each worker object.
                    // The flag stays set, so later LOAD and EXPAND intents also end as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist get the newly loaded
                                // one.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Once loaded, this is the available playlist
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }   // if not cancelled
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken, so a concurrent setCurrentPlaylist cannot change which
                // playlist this expand builds on.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    String playlistId = unexpandedPlaylist.id;
                    // All four ids must be supplied, because an absent one reads as 0 and is then
                    // passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before expanding starts ends here. It reports the id
                    // of the playlist that was to be expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.creator = unexpandedPlaylist.creator;
                                    expander.location = unexpandedPlaylist.location;
                                    expander.info = unexpandedPlaylist.info;
                                    expander.image = unexpandedPlaylist.image;
                                    // The expanded playlist takes its id, name, creator, location,
                                    // info and image from the unexpanded one, with tracks built
                                    // from the four parallel arrays.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }   // if not cancelled
                    // A cancel during addTracks or build is caught here even if a playlist was
                    // returned; that playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist becomes the expanded one before
                                // PLAYLIST_EXPANDED goes out, matching the order used after a
                                // load.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast, so receivers can see
                            // EXPANDED and then either SAVED or an error.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else { // error expanding
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // We have no currentPlaylist, so no need to send its ID when we fail
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This is reached when EXPAND arrives before any successful LOAD has set a
                    // current playlist.
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever getCurrentPlaylist returns, which is the unexpanded playlist
                // if no expand has finished.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel has to be set outside the onHandleIntent altogether
            }   // of action
        }   // if not null
    }   // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread, while the worker may be busy with an earlier intent,
            // so CANCEL takes effect right away instead of waiting in the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand

}   // Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager
