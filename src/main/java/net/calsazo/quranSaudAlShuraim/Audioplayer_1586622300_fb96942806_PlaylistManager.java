/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each step
 * records its progress through setStatus, which keeps the status in a field and also writes its
 * name to shared preferences, so the static isLoading, isSaving and isExpanding helpers can read
 * it from any component. A loaded or expanded playlist becomes the static currentPlaylist, is
 * handed to AudioService and is announced by a local broadcast, while failures send a broadcast
 * carrying the status name. Expanding works on the playlist an earlier load left as current, and
 * saving writes out that same current playlist.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.calsazo.quranSaudAlShuraim.Playlist.Expander;
import net.calsazo.quranSaudAlShuraim.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586622300_fb96942806_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist hands to
	 * callers; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
	 * both read and write these fields. status mirrors the last value given to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile Expander expander;
	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1586622300_fb96942806_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1586622300_fb96942806_PlaylistManager");
	}

	/**
	 * Passing 0 as the maximum age turns off the age check in loadPlaylist, so a playlist with any
	 * timestamp is accepted; intents without this extra get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586622300_fb96942806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The ACTION and BROADCAST names start with this string; the EXTRA keys use a shorter prefix
	 * without the Audioplayer segment.
	 */
	public static String getActionPrefix() {
		return "net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager.";
	}

	/**
	 * Returns the built playlist only when the loader finished, was not cancelled and passed the
	 * age check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or, on
	 * cancellation, it leaves LOADING for onHandleIntent to replace. Example: with maxAgeMillisecs
	 * 86400000, now 100000000 and timestamp 10000000, the age is 90000000 and the playlist is
	 * STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet. valueOf throws on a name that is not a
	 * PlaylistStatus constant; writeStatus stores name(), so the values it writes read back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager", MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the file name
	 * and playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus right after this sees the new value.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("net.calsazo.quranSaudAlShuraim.Audioplayer_1586622300_fb96942806.PlaylistManager", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Needs a playlist and a non-empty file name. Otherwise, or when save throws IOException, it
	 * ends in ERROR_SAVING with an error broadcast carrying the file name. A successful save
	 * returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Here the loader wraps the playlist to write, and it replaces any loader left
				// from a load.
				loader = new PlaylistLoader(playlistToSave);

				if (loader == null) {
					return;
				}

				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * isLoading and isSaving both also report true during EXPANDING; an expand can end in a save
	 * when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so only a pending or
		// running load is stopped. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first, so readers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked before the result, so a cancel that arrived during
					// the load wins even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when no playlist came back and nothing was cancelled; the status
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, travels in
						// the broadcast.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load; without one it ends in
				// ERROR_EXPANDING with no id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each id names a string array resource; the four arrays are passed to the
					// expander's addTracks together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name also reads the flag; savePlaylist then ends in ERROR_SAVING
					// for it.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel seen before expanding starts ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Expander(playlist.id, playlist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the current playlist's id, name,
								// creator, location, info and image, and gets the tracks passed to
								// addTracks.
								expander.creator = playlist.creator;
								expander.location = playlist.location;
								expander.info = playlist.info;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Order: AudioService is told, the expanded playlist becomes current, the
						// broadcast goes out, and then the optional save runs on that same
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a missing playlist or file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread while onHandleIntent may be busy; the flags set here are
			// what the load and expand branches check. stopSelf then asks the service to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
