/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Callers start it with an intent whose action
 * picks the work. A load result is kept in a static field that later expand and save requests read
 * and replace. Every step writes a status both to an instance field and to private shared
 * preferences, so the static status queries can answer from any context without a handle on the
 * running service. A cancel intent is handled on the main thread as soon as it arrives, flagging
 * the current loader or expander so the worker stops early.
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

/**
 * An {@link IntentService} subclass for managing playlists in background.
 */
public class Audio318218_PlaylistManager extends IntentService {
	/**
	 * Action names carried by start intents; CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.action.SAVE";
	
	/**
	 * Local broadcast actions sent back to receivers. Errors and cancellations go out as ERROR,
	 * with the cause in the status extra, while a load that found nothing usable goes out as
	 * PLAYLIST_NOT_LOADED.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFERENCES_KEY = "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	/**
	 * Intent extra keys used both in incoming requests and in outgoing broadcasts.
	 */
	private static final String PARAM_FILE_PATH = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Ids of string array resources that an expand request turns into new tracks; they must name
	 * existing arrays, since getStringArray throws for an unknown id such as the default 0.
	 */
	private static final String PARAM_FILES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String PARAM_SAVE_AFTER_EXPANDING = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * One day: 1000 ms times 60 times 60 times 24 gives 86,400,000 ms, used when a load intent
	 * carries no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance while the process lives; expand and
	 * save work on it, and the static accessors read and set it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Hold the loader or expander doing the current work so that a cancel in onStartCommand or
	 * onDestroy, on another thread, can reach it; volatile makes each replacement visible across
	 * threads.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared within this instance, so a load or expand still
	 * queued on the same instance also ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * In-memory copy of the status; broadcastError reads it, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio318218_PlaylistManager() {
		super("Audio318218_PlaylistManager");
	}
	
	/**
	 * Lets other code supply the playlist that the next expand or save will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Set and save the current status
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		
		// Persisting is what makes the status visible to the static queries below, which only read
		// preferences.
		putStatusPreference(PREFERENCE_KEY_STATUS,theStatus);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; otherwise parses the stored name, which
	 * putStatusPreference writes with name(), back into the enum.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPreferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (null != playlistPreferences)
		{
			if (playlistPreferences.contains(PREFERENCE_KEY_STATUS))
			{
				loadedStatus = PlaylistStatus.valueOf(playlistPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return loadedStatus;
	}
	
	/**
	 * Whether the manager is trying to expand a playlist in current time
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it reflects the last status written, which may come from
		// a run that has already ended.
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the manager is trying to load a playlist or expand a playlist in current time
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = loadStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the manager is trying to save or expand a playlist in current time
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = loadStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	

	
	private void putStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences playlistPreferences = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (null == playlistPreferences)
		{
			return;
		}
		
		SharedPreferences.Editor prefEditor = playlistPreferences.edit();
		if (null == prefEditor) {
			return;
		}

		prefEditor.putString(key, value.name());
		// commit writes synchronously, so the status is stored before the next step of the worker
		// runs.
		prefEditor.commit();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this); // Used for sending local broadcasts
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file is still written; a load is stopped by setting
		// the loader state directly.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // for a saving process, we don't wanna stop it
		}
		
		// The expander is cancelled whatever the status.
		if (null != playlistExpander
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Runs on the main thread as the intent arrives, before it is queued, so a cancel can
			// reach work already in progress on the worker thread.
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				
				if (null != playlistStore)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				
				// Stopping the service also runs onDestroy.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued, but onHandleIntent has no branch for its action, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILE_PATH);
				// A missing extra yields the one-day default; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMilliSec = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
				
				// Cancellation is checked before the result, so a cancel wins even if a playlist
				// came back; loadedPlaylist then keeps its previous value.
				if (this.cancelRequested 
						|| (null != playlistStore && playlistStore.isCancelled())
						|| (null != playlistExpander && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (null == playlist)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(PARAM_STATUS,status.name());
					broadcastIntent.putExtra(PARAM_FILE_PATH,filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that calls getLoadedPlaylist gets
					// the new playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(PARAM_FILE_PATH,filename);
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID,playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from a prior load or from setLoadedPlaylist.
				final Playlist basePlaylist = loadedPlaylist;
				if (null == basePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PARAM_FILE_PATH);
				// A null filename still passes the empty-string test; with the flag true,
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if (this.cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (null != basePlaylist) {
					final Resources resources = getResources();
					if (null != resources)
					{
						// A new expander per request, copying the base id and name, replaces the
						// field so a cancel targets this run; the expanded playlist keeps the base
						// id.
						playlistExpander = new Playlist.Expander(basePlaylist.id,basePlaylist.name); // reset the expander
						if (null != playlistExpander)
						{
							final String[] theFiles = resources.getStringArray(filesResId);
							final String[] theTitles = resources.getStringArray(titlesResId);
							final String[] theDescriptions = resources.getStringArray(descriptionsResId);
							final String[] theTrackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.creator = basePlaylist.creator;
							playlistExpander.location = basePlaylist.location;
							playlistExpander.info = basePlaylist.info;
							playlistExpander.image = basePlaylist.image;
							
							newPlaylist = playlistExpander
									.addTracks(theFiles,
											theTitles,
											theDescriptions,
											theTrackTypes).build();
						}
						
					}
				}
				
				// A cancel that arrived while tracks were being added wins over a built playlist.
				if (null != playlistExpander && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				
				if (null == newPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}

				if (null != newPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the expanded playlist before loadedPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID,newPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
					// The save runs only after EXPANDED has been broadcast, and moves the status
					// on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(PARAM_FILE_PATH);
				savePlaylist(playlist, filename);
				
			}

		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		// Each call creates a fresh loader and publishes it in the field so a cancel can reach it
		// while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		
		if (null == playlistStore) {
			return null;
		}

		try {
			
			// Taken before reading so the time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistStore.load(this,filename);
			
			// A cancel without a failure returns null with the status left as LOADING;
			// onHandleIntent then reports the cancel.
			if (playlistStore.isCancelled() || playlistStore.isFailed())
			{
				if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			long timeAgo = (now - playlistStore.timestamp); // Validate that it's not older than the maximum age
			// A max age of 0 or less skips the check. Otherwise a timestamp in the future is stale
			// too; with the one-day default, a timestamp 90,000,000 ms old gives 90,000,000 >
			// 86,400,000, so STALE.
			if (maxAgeMilliSec > 0 && (timeAgo < 0 || timeAgo > maxAgeMilliSec)) {
				// Playlist is out of date (older than the maximum age).
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist playlist = playlistStore.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service learns of the playlist here, before onHandleIntent checks for a
			// cancel.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING keeps onDestroy from cancelling this loader, though a cancel intent still marks
		// it cancelled.
		setStatus(PlaylistStatus.SAVING);
		// The loader is built around the playlist to write and replaces any earlier loader in the
		// field.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (null == playlistStore) {
			return;
		}
		
		try {
			playlistStore.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the status set just before the call, plus the filename and playlist id when given, so
	 * receivers can tell which request failed and why.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS,status.name());
		if (null != filename)
		{
			broadcastIntent.putExtra(PARAM_FILE_PATH,filename);
		}
		if (null != playlistId)
		{
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID,playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILE_PATH,filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Builds a load request aimed at this service; the max age of 0 makes the load accept a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio318218_PlaylistManager.class);        
		intent.putExtra(PARAM_FILE_PATH, filePath);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Action and broadcast names start with this prefix, so receivers can match them by it; the
	 * extra keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "net.calsazo.quranSaudAlShuraim.Audio318218.PlaylistManager.";
	}
}
