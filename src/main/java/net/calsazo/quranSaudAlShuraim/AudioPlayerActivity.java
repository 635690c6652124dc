/*
 * Runs one audio section's screen from its start to its stop. onStart registers for the manager's
 * three playlist broadcasts before it starts LOAD, binds to AudioService, and onStop undoes all of
 * that. The playlist receiver either starts EXPAND or lists the manager's static playlist, and
 * showTracks installs the click handlers only after it stores the playlist. Subclasses supply the
 * manager hooks and may override requestTrackInfo, getTrackDetail and the dialog 2 text, using
 * fetchTrackInfo, readTrackInfo, refreshTracks and showTrackInfoButton.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * What the four audio player sections share. Each section has its own PlaylistManager: on start
 * it LOADs the section's saved playlist; when there is none it sets a base playlist and EXPANDs it
 * from the section's four arrays, saving the result. The tracks are listed, and a tap plays one
 * through AudioService under the section's player type. A long press asks for the track's info
 * in the sections that have it: dialog 3 shows while it is fetched, dialog 2 shows it.
 */
public abstract class AudioPlayerActivity extends AndromoActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Extra names the playlist managers read; every section uses the same prefix.
     */
    private static final String EXTRA_PREFIX = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.";

    /**
     * managerClass is the target of the EXPAND intent, and actionPrefix starts both the action
     * names and the broadcast names of that manager.
     */
    private final Class<?> managerClass;
    private final String actionPrefix;
    private final int titleResId;
    private final int playerType;
    private final int[] arrayResIds;
    /**
     * Set only by showTracks. The list gets its click listeners in the same call, so the click
     * handlers never see it null.
     */
    private Playlist playlist;
    /**
     * audioService is non-null only between onServiceConnected and onStop or a disconnect;
     * serviceBound records bindService's answer, so unbindService is called only after a bind that
     * succeeded.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /** The download of the track whose info was asked for last. */
    protected Downloader downloader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED list the manager's static playlist; when
            // it is null, showTracks does nothing.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(getManagerPlaylist());
            }
        }
    };

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinderWrapper and the service is taken from its
            // reference.
            audioService = (AudioService) ((ServiceBinderWrapper) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * @param arrayResIds the section's files, titles, descriptions and track types arrays
     */
    protected AudioPlayerActivity(Class<?> managerClass, String actionPrefix, int titleResId, int playerType, int... arrayResIds) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.titleResId = titleResId;
        this.playerType = playerType;
        this.arrayResIds = arrayResIds;
    }

    /** The manager's createLoadIntent. */
    protected abstract Intent createLoadIntent(String filename);

    /** The manager's static playlist: the one EXPAND starts from, and the one it leaves. */
    protected abstract void setManagerPlaylist(Playlist playlist);
    protected abstract Playlist getManagerPlaylist();

    /** Sections with track info fetch it here and return true. */
    protected boolean requestTrackInfo(AudioItem item) { return false; }

    /** The second line of a track's row; the description unless the section knows more. */
    protected String getTrackDetail(AudioItem item) { return item.description; }

    /** The non-empty parts, joined. */
    protected static String join(String... parts) {
        // Example: join("a", null, "", "b") gives "a · b".
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) { joined.append(joined.length() > 0 ? " · " : "").append(part); }
        }
        return joined.toString();
    }

    /** Title and text of dialog 2. */
    protected String getTrackInfoTitle() { return ""; }
    protected String getTrackInfoText() { return ""; }

    /**
     * The simple class name, e.g. "Audio318218", names both the base playlist and the file
     * "Audio318218.playlist".
     */
    private String getSectionName() { return getClass().getSimpleName(); }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix plus "broadcast." and the name.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before LOAD is started, so the manager's answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        serviceBound = bindService(new Intent(AudioService.ACTION_START, null, getApplicationContext(), AudioService.class), audioServiceConnection, BIND_AUTO_CREATE);
        // The screen asks for its playlist again on every start, since broadcasts sent while it
        // was stopped never reached the receiver.
        startService(createLoadIntent(getSectionName() + ".playlist"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioService = null;
        }
        // A pending track-info download is cancelled when the screen stops.
        if (downloader != null) { downloader.cancel(); }
        super.onStop();
    }

    /** No saved playlist: a base playlist, expanded from the section's arrays and then saved. */
    private void expandPlaylist() {
        Playlist base = new Playlist(getSectionName(), getString(titleResId));
        // The base playlist gets the base URL before it goes to the manager, so the expanded
        // tracks are built on that location.
        base.location = getString(R.string.audio_base_url);
        setManagerPlaylist(base);
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayResIds[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayResIds[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayResIds[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayResIds[3]);
        // The same file name that onStart loads, so once the expansion is saved the next start
        // finds it and skips EXPAND.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getSectionName() + ".playlist");
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private final class TrackAdapter extends ArrayAdapter<AudioItem> {
        /**
         * The adapter fills text1 itself, and getView then sets both lines.
         */
        TrackAdapter() { super(AudioPlayerActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            AudioItem item = getItem(position);
            String detail = getTrackDetail(item);
            ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView) row.findViewById(android.R.id.text2)).setText(detail != null && !detail.isEmpty() ? detail : item.description);
            return row;
        }
    }

    private void showTracks(Playlist playlist) {
        if (playlist == null) { return; }
        this.playlist = playlist;
        // A new adapter replaces the old one each time, so a second broadcast does not add the
        // tracks twice.
        TrackAdapter adapter = new TrackAdapter();
        for (int i = 0; i < playlist.size(); i++) {
            adapter.add(playlist.getItem(i));
        }
        ListView list = (ListView) findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        findViewById(R.id.empty_text).setVisibility(View.GONE);
    }

    /** Shows the tracks' rows again, after the section learned more about one. */
    protected void refreshTracks() {
        ListView list = (ListView) findViewById(R.id.track_list);
        // The cast holds because showTracks is the only place that sets this list's adapter.
        if (list.getAdapter() != null) { ((TrackAdapter) list.getAdapter()).notifyDataSetChanged(); }
    }

    /** The button that shows dialog 2 again; enabled while the section's track info stands. */
    protected void showTrackInfoButton(boolean enabled) {
        Button button = (Button) findViewById(R.id.track_info_button);
        button.setVisibility(View.VISIBLE);
        button.setEnabled(enabled);
        // The listener is set again on each call; the button opens the kept dialog 2, which
        // onPrepareDialog refreshes.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showDialog(2); }
        });
    }

    /** Plays the tapped track: the service takes this section's playlist unless it holds it. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (audioService != null) {
            // When the service is not yet connected, only the PLAY intent below goes out, and the
            // service's playlist is left as it was.
            if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Before handing the playlist over, it is stamped with the section's full and
                // simple class names.
                playlist.activityClassName = getClass().getName();
                playlist.activityName = getSectionName();
                audioService.setPlaylist(playlist);
            }
            audioService.playerType = playerType;
            audioService.setAutoPlay(true);
        }
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, getApplicationContext(), AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, playerType);
        startService(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // With the default requestTrackInfo the answer is false, so the long press is not taken as
        // handled.
        return requestTrackInfo(playlist.getItem(position));
    }

    /**
     * Shows dialog 3 and downloads a remote track to a temporary file for its tags; any other
     * track has only its own fields, shown at once by ownFields.
     */
    protected void fetchTrackInfo(AudioItem item, Downloader.DownloadListener listener, Runnable ownFields) {
        showDialog(3);
        // A stream is remote but is never downloaded; assets and local files go straight to
        // ownFields.
        if (item.isRemote() && !item.isStream()) {
            // Always the same file in the cache directory, and the field keeps only the latest
            // download, which onStop and cancelling dialog 3 stop.
            downloader = new Downloader(item.uri, new File(getCacheDir(), "track_info.tmp"), listener);
            downloader.start();
        } else {
            ownFields.run();
        }
    }

    /** Reads the downloaded file's tags and deletes it; a file with no tags goes to noTags. */
    protected void readTrackInfo(DownloadResult result, TrackInfoCallback callback, Runnable noTags) {
        TrackDetails details = TrackDetails.read(result.file.getPath());
        // The temporary file is deleted whether or not tags were found.
        result.file.delete();
        if (details != null) {
            callback.onTrackInfo(details);
        } else {
            noTags.run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and kept; cancelling dialog 3 stops the download
        // it was waiting for.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (downloader != null) { downloader.cancel(); }
                }
            });
            return dialog;
        } else if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(getTrackInfoTitle()).setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other id is left to the default, which builds no dialog.
        return super.onCreateDialog(id);
    }

    /** Dialog 2 is kept between showings, so it takes the current info each time. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            dialog.setTitle(getTrackInfoTitle());
            ((AlertDialog) dialog).setMessage(getTrackInfoText());
        }
    }

    @Override
    protected void setContentView() {
        // This layout must hold track_list, empty_text and track_info_button, which the methods
        // above look up by id.
        setContentView(R.layout.audio_player_main);
        setToolbarTitle(titleResId);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(titleResId); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return new ParentNavigationHelper().isReachable(this, "material"); }

    /**
     * Entries are class names relative to the package, matched as in ParentNavigationHelper.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
}
