/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist, handles EXPAND inline and sends SAVE to savePlaylist. Every step records its
 * progress through updateStatus, which keeps the status in a field and also persists it, so the
 * static query helpers can read it from other components. The resulting playlist is held in a
 * static field that receivers read after a LOADED or EXPANDED broadcast. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a job already running on the worker thread.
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

public class Audioplayer_1586622236_9676524f8d_PlaylistManager extends IntentService
{
    /**
     * Shared root of the action and broadcast names; getActionPrefix exposes it to other
     * components.
     */
    private static final String ACTION_PREFIX = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622236_9676524f8d.PlaylistManager.";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622236_9676524f8d.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL       = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PREFIX            = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";

    // Arguments
    private static final String EXTRA_PREFIX            = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
    /**
     * Maximum accepted age of the stored playlist. When the extra is absent, LOAD falls back to
     * one day (MILLISECS_PER_DAY), and a value of 0 or below accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays that EXPAND reads and passes together to addTracks;
     * each id defaults to 0 when its extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * EXPAND saves the new playlist under EXTRA_FILENAME only when this flag is true and the
     * filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    // The current Playlist
    private static Playlist currentPlaylist = null;

    /**
     * Holds the current loader or saver and is replaced on each load and save, so that
     * onStartCommand and onDestroy can mark the running one cancelled. It is volatile because
     * those callbacks run on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.Expander playlistBuilder;
    /**
     * The last status set by updateStatus; sendErrorBroadcast and the NOT_LOADED broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND on the worker
     * thread between their steps.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, before any intent is handled; every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1586622236_9676524f8d_PlaylistManager()
    {
        // The name passed to the superclass becomes the name of the worker thread.
        super("Audioplayer_1586622236_9676524f8d_PlaylistManager");
    }

    /**
     * Builds an intent that, once passed to startService, loads the playlist stored under
     * filename.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586622236_9676524f8d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the stored playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Returns the stored playlist only when the read finished without a cancel or failure and its
     * timestamp lies within maxAgeMs. Otherwise it returns null and leaves the reason in status as
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled read returns null and leaves status as it
     * was, for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;

        // Kept in the field so that a CANCEL arriving while load() runs can mark this loader
        // cancelled.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null)
        {
            try
            {
                // Captured before load(), so the age is measured from the start of the request and
                // the read time is not counted.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    long age = now - playlistStore.timestamp;

                    // Example: with the default one-day limit, a timestamp two hours old gives an
                    // age of 7200000, which is within 86400000, so the playlist is FRESH. A
                    // timestamp in the future gives a negative age and is STALE. A maxAgeMs of 0
                    // or below skips the check.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs))
                    {
                        playlist = playlistStore.createPlaylist(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // Update the Media Player's Playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.isFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // Caught ahead of the general IOException, of which it is a subclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                ex.printStackTrace();
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by any run of this service and returns UNKNOWN when nothing
     * has been stored. It is static so that other components can query the state without a service
     * instance.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
        {
            String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to be an exact PlaylistStatus constant name; this
            // holds because saveStatus writes status.name().
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a failure with the current status name, so receivers can tell which step failed and
     * why. The filename and playlist id are attached only when they are known.
     */
    private void sendErrorBroadcast(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, id); }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this method
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components replace the shared playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new saver that is kept in playlistStore. On success it returns
     * right after the SAVED broadcast. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);

            try
            {
                playlistStore = new Playlist.PlaylistLoader(playlist);

                if (playlistStore == null) { return; }

                playlistStore.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException ex)
            {
                // First, log it!
                ex.printStackTrace();
            }
        }

        // If we reached here then there's something wrong
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Keeps the in-memory status and the persisted one in step: broadcasts report the field, and
     * the static queries read the stored copy.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they report whatever the last run wrote, even
     * after that service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts are delivered only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is marked cancelled only when no save is in progress, so a pending write is
        // left to finish; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isPending() || playlistStore.isRunning())
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // Rejected before any read is attempted; the result is ERROR_LOADING, with no
                // filename attached when the filename is null.
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result. A cancel therefore reports
                // CANCELLED_LOADING and leaves currentPlaylist unchanged even when a playlist was
                // read.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcaster.sendBroadcast is called, so receivers calling
                        // getCurrentPlaylist() get the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else
                {
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // carries the reason, for example STALE for an expired playlist or NOT_FOUND
                    // for a missing file.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, this.status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                String id = null;
                Playlist playlist = null;
                Playlist newPlaylist = null;

                // EXPAND works from the shared playlist, so an earlier LOAD or setCurrentPlaylist
                // must have supplied one; otherwise the step fails with ERROR_EXPANDING.
                playlist = currentPlaylist;

                if (playlist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                else { id = playlist.id; }

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can be requested with
                // it; savePlaylist then reports ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        playlistBuilder = new Playlist.Expander(playlist.id, playlist.name);

                        if (playlistBuilder != null)
                        {
                            // All four arrays are read in full before building and are then passed
                            // together to addTracks.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the current playlist's metadata, so the expanded playlist
                            // keeps it along with the same id and name.
                            playlistBuilder.creator = playlist.creator;
                            playlistBuilder.location = playlist.location;
                            playlistBuilder.info = playlist.info;
                            playlistBuilder.image = playlist.image;

                            newPlaylist = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }

                }

                // A cancel during addTracks or build is detected through the builder and takes
                // precedence over a built result.
                if (playlistBuilder != null && playlistBuilder.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
                else if (newPlaylist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Update the Media Player's Playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcaster.sendBroadcast is called, so receivers see the expanded
                        // playlist.
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (save) { savePlaylist(newPlaylist, filename); }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current when this intent is handled, which may have
                // been set by an earlier LOAD or EXPAND in the queue.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) { ; }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued, so a CANCEL takes
     * effect at once instead of waiting behind a running job. The CANCEL intent is still queued by
     * the superclass and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) { playlistBuilder.cancel(); }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
