/*
 * Shows the podcast feed's episode titles, taken from the static playlist that
 * Podcast28666_PlaylistManager keeps. Each onStart registers a local receiver, shows any playlist
 * already loaded or a loading message, and asks the manager service to read the feed again. The
 * receiver redraws the list or shows an error when the service answers, and onStop unregisters it.
 * The position of a tapped row is the track index passed to the episode screen.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast section: the feed's episodes, read by Podcast28666_PlaylistManager. A tap opens the
 * episode screen on that track.
 */
public class Podcast28666 extends AndromoActivity implements AdapterView.OnItemClickListener {
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * The filter admits only the LOADED and ERROR actions, so anything that is not LOADED is
     * treated as the error.
     */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast28666_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(intent.getAction())) {
                showEpisodes();
            } else {
                showMessage(R.string.error_loading_feed);
            }
        }
    };

    /**
     * A PendingIntent that plays the track through AudioService; the cache service sends it once
     * the track's download is done. The request code keeps it apart from the others.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing PendingIntent with the same
        // request code. PendingIntents that differ only in extras count as equal, so with one
        // shared code, asking for track 3 and then track 5 would leave both sends carrying track
        // 5.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Podcast28666_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast28666_PlaylistManager.BROADCAST_ERROR);
        // The manager's broadcasts carry CATEGORY_DEFAULT, and a filter must list every category
        // of an intent to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(feedReceiver, filter);
        // A playlist from an earlier load is shown at once while the reload below runs.
        if (Podcast28666_PlaylistManager.getCurrentPlaylist() != null) {
            showEpisodes();
        } else {
            showMessage(R.string.loading);
        }
        // Starts a fresh feed read on every onStart, even when a playlist is already loaded.
        startService(Podcast28666_PlaylistManager.createLoadIntent(this));
    }

    @Override
    protected void onStop() {
        // Broadcasts sent while stopped are lost, which onStart makes up for by reading the
        // current playlist.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedReceiver);
        super.onStop();
    }

    private void showEpisodes() {
        Playlist playlist = Podcast28666_PlaylistManager.getCurrentPlaylist();
        List<String> titles = new ArrayList<String>();
        // Titles are added in playlist order, so a row's position equals its track index, which
        // onItemClick relies on.
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        ListView list = (ListView) findViewById(R.id.episode_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        // The message is hidden even for an empty feed, leaving a blank list.
        findViewById(R.id.empty_text).setVisibility(View.GONE);
    }

    private void showMessage(int messageRes) {
        TextView message = (TextView) findViewById(R.id.empty_text);
        message.setText(messageRes);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, Podcast28666_Episode.class).putExtra(EXTRA_TRACK_INDEX, position));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
        setToolbarTitle(R.string.Podcast28666_activity_title);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast28666_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return new ParentNavigationHelper().isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
}
