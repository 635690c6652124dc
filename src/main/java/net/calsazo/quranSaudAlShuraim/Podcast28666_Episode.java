/*
 * Drives the detail screen for one podcast episode: it shows the episode's text and date, and it
 * plays, pauses, seeks, downloads and deletes that episode through two bound services,
 * AudioService and AudioCacheService. The playlist comes from Podcast28666_PlaylistManager, and
 * trackIndex selects the item. loadTrack fills the views for that item and then asks both services
 * for the current playback and cache state. onStart binds the services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service field may be null at any time. Each receiver ignores events whose
 * file or URI differs from getCurrentFile(). It then turns matching events into status text, seek
 * bar position, play/pause button state and menu visibility.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28666_Episode extends AndromoActivity {

    /**
     * Reacts to cache-service broadcasts for the episode on screen. LOADED is matched by cache
     * file name, and every other action is matched by comparing its URI extra with
     * getCurrentFile(). The length check on the extra matters because getCurrentFile() returns ""
     * when no track is loaded, so an empty extra would otherwise count as a match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILENAME");
                // Only loads of the two cache files that this activity selects in
                // cacheServiceConnection and onStart refresh the menu; a missing file name or any
                // other file is ignored.
                if (fileName == null || !(fileName.equals("audio_cache.dat") || fileName.equals("Podcast28666_cache.dat"))) {
                    return;
                }
                updateMenuItems();
                return;
            }
            // A download starting for this episode changes which of the download, cancel and
            // delete items apply, so only the menu is refreshed here; the status text waits for
            // the progress broadcasts.
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    updateMenuItems();
                    return;
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar is hidden, the
            // menu is rebuilt for a cached file and the status shows DOWNLOADED before the state
            // is written back to the cache service.
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    return;
                }
                hideDownloadProgress();
                updateMenuItems();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                // Records the finished download together with the live playback position, so the
                // resume point survives. The value -1 means the service has not prepared this
                // track, and then only the status is stored.
                if (Podcast28666_Episode.this.audioCacheService != null && Podcast28666_Episode.this.playlist != null) {
                    int position = -1;
                    // A live position is read only when the service is on this exact track and
                    // prepared; otherwise position stays -1 and only the status is stored.
                    if (isCurrentPlaying() && Podcast28666_Episode.this.audioService.isPrepared()) {
                        position = Podcast28666_Episode.this.audioService.getCurrentPosition();
                    }
                    if (position != -1) {
                        Podcast28666_Episode.this.audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        return;
                    } else {
                        Podcast28666_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        return;
                    }
                }
                return;
            }
            // After a delete the status shows the "deleted" text for 4500 ms, and the delayed task
            // then rebuilds the real status. It uses PLAYING or PAUSED from the player if it is
            // bound, otherwise the cache status, and then rebuilds the menu.
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (Podcast28666_Episode.this.handler != null) {
                        Podcast28666_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // The task runs 4500 ms later and both services may have been
                                // unbound by then, so each one is null-checked again at run time
                                // rather than when the task is posted.
                                if (Podcast28666_Episode.this.audioService != null) {
                                    if (Podcast28666_Episode.this.audioService.isPlaying()) {
                                        Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast28666_Episode.this.audioService.isPaused()) {
                                        Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast28666_Episode.this.audioCacheService != null) {
                                        Podcast28666_Episode.this.updateStatusText(Podcast28666_Episode.this.audioCacheService.getStatus(Podcast28666_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast28666_Episode.this.audioCacheService != null) {
                                    Podcast28666_Episode.this.updateStatusText(Podcast28666_Episode.this.audioCacheService.getStatus(Podcast28666_Episode.this.getCurrentFile()));
                                }
                                Podcast28666_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28666_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            // A cancelled download only changes status and menu; the download bar is hidden by
            // FileDownloaderReceiver's own CANCELLED branch.
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                    return;
                }
                return;
            }
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    // An empty error message falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    } else {
                        // A non-empty message is wrapped in the error_message format string, so
                        // the user sees the service's text rather than the generic label.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    updateMenuItems();
                    return;
                }
                return;
            }
            // STATUS_CHANGE names its file in the FILE extra, not FROM_URI. A null status is
            // skipped, and a status name that is not a CacheState constant makes valueOf throw.
            if ("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    String statusName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.STATUS");
                    if (statusName != null) {
                        updateStatusText(CacheItem.CacheState.valueOf(statusName));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Bound to the pause button and, while playing, to the whole buttons area by
     * updatePlayPauseButtons, so a tap anywhere there pauses.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast28666_Episode.this.pausePlayback();
        }
    }

    /**
     * Starts playback in the mode that onStart read from PodcastPreferences, so STREAM plays at
     * once and other modes may start a download instead; see startPlayback.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast28666_Episode.this.startPlayback(Podcast28666_Episode.this.playMode);
            Podcast28666_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto this screen. A state change counts as this screen's
     * only when the player type is 2, the playlist's current index equals trackIndex and the
     * broadcast item equals the playlist's current item. Any other state change resets the seek
     * bar and the buttons to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.quranSaudAlShuraim.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.quranSaudAlShuraim.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("net.calsazo.quranSaudAlShuraim.extra.CURRENT_ITEM");
                // The negated chain is true only when all five conditions hold. A broadcast for
                // another track or another player falls through to the reset after this block, so
                // the screen never shows another track's progress.
                if (!(playerType != 2 || Podcast28666_Episode.this.playlist == null || audioItem == null || Podcast28666_Episode.this.playlist.getCurrentIndex() != Podcast28666_Episode.this.trackIndex || !audioItem.isSameItem(Podcast28666_Episode.this.playlist.getCurrentItem()))) {
                    // stateName must name a PlaybackState constant; a missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    Podcast28666_Episode.this.updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        Podcast28666_Episode.this.refreshSeekBar();
                        Podcast28666_Episode.this.stopStatusBlink();
                        String currentFile = Podcast28666_Episode.this.getCurrentFile();
                        // A cache status other than NONE wins over the player state. For example,
                        // a file the cache marks STREAMING shows STREAMING, and one with no cache
                        // entry shows PLAYING.
                        Podcast28666_Episode.this.updateStatusText(Podcast28666_Episode.this.resolveCacheState(currentFile, CacheItem.CacheState.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        // The blink timer toggles the current-time label while paused; every other
                        // state stops it and leaves the label visible.
                        Podcast28666_Episode.this.startStatusBlink();
                        Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        Podcast28666_Episode.this.resetSeekBar();
                        Podcast28666_Episode.this.stopStatusBlink();
                        String currentFile = Podcast28666_Episode.this.getCurrentFile();
                        Podcast28666_Episode.this.updateStatusText(Podcast28666_Episode.this.resolveCacheState(currentFile, CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        Podcast28666_Episode.this.stopStatusBlink();
                        if (Podcast28666_Episode.this.playlist != null) {
                            AudioItem item = Podcast28666_Episode.this.playlist.getItem(Podcast28666_Episode.this.trackIndex);
                            // "Buffering" is shown only for a remote item that the cache cannot
                            // play yet. A local or fully cached file keeps its previous status
                            // while preparing.
                            if (item != null && item.isRemote() && (Podcast28666_Episode.this.audioCacheService == null || !Podcast28666_Episode.this.audioCacheService.isReady(item.uri))) {
                                Podcast28666_Episode.this.setStatusText(Podcast28666_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // Only a change to Playing can move the playlist's current track, so the
                    // goto-current-track item is re-evaluated only then.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast28666_Episode.this.updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                Podcast28666_Episode.this.resetSeekBar();
                Podcast28666_Episode.this.updatePlayPauseButtons(false);
                Podcast28666_Episode.this.stopStatusBlink();
                return;
            }
            // Each position update moves the seek bar and also stores the position in the cache
            // service. Reopening the episode later then restores it through restoreSeekProgress.
            if ("net.calsazo.quranSaudAlShuraim.broadcast.POSITION_CHANGED".equals(action)) {
                String fileExtra = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FILE");
                if (Podcast28666_Episode.this.isCurrentFile(fileExtra)) {
                    int position = intent.getIntExtra("net.calsazo.quranSaudAlShuraim.extra.SEEK_POSITION", 0);
                    if (Podcast28666_Episode.this.getSeekBar() != null) {
                        Podcast28666_Episode.this.seekBar.setProgress(position);
                        Podcast28666_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (Podcast28666_Episode.this.audioCacheService != null) {
                        Podcast28666_Episode.this.audioCacheService.setProgress(fileExtra, position);
                        return;
                    }
                    return;
                }
                return;
            }
            // NOW_PLAYING_TEXT_CHANGED has no handling here. TRACK_CHANGED loads the new index
            // only when it differs from the one on screen, and ERROR shows the ERROR label only
            // while the player is bound.
            if (!"net.calsazo.quranSaudAlShuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.calsazo.quranSaudAlShuraim.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("net.calsazo.quranSaudAlShuraim.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != Podcast28666_Episode.this.trackIndex) {
                        Podcast28666_Episode.this.loadTrack(newTrackIndex);
                    }
                } else if ("net.calsazo.quranSaudAlShuraim.broadcast.ERROR".equals(action) && Podcast28666_Episode.this.audioService != null) {
                    Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts for the episode on screen into status text and the download bar.
     * The URI check works the same way as in AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("net.calsazo.quranSaudAlShuraim.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.calsazo.quranSaudAlShuraim.extra.TOTAL_BYTES", 0);
                    // A total of zero or less means the size is unknown. The status then shows
                    // only the bytes received so far with downloading_x_bytesize, and the bar is
                    // left as it was.
                    if (totalBytes > 0) {
                        Podcast28666_Episode.this.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same TimeFormatter conversion before
                        // they reach the bar, so max and progress are in the same units.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast28666_Episode.this.downloadProgress == null) {
                            Podcast28666_Episode.this.downloadProgress = (ProgressBar) Podcast28666_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast28666_Episode.this.downloadProgress != null) {
                            Podcast28666_Episode.this.downloadProgress.setMax(max);
                            Podcast28666_Episode.this.downloadProgress.setProgress(progress);
                            // The bar is shown while bytes remain and removed from layout once
                            // progress reaches the maximum.
                            Podcast28666_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast28666_Episode.this.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast28666_Episode.this.updateMenuItems();
                    return;
                }
                return;
            }
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast28666_Episode.this.hideDownloadProgress();
                    Podcast28666_Episode.this.updateMenuItems();
                    return;
                }
                return;
            }
            // As in the cache receiver, an empty message falls back to the ERROR label. The
            // download bar is also hidden here because the transfer has ended.
            if ("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast28666_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast28666_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                    } else {
                        Podcast28666_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast28666_Episode.this.hideDownloadProgress();
                    Podcast28666_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks up and caches the seek bar on first use. onStop clears the cached reference, so after
     * a restart it is looked up again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Handles binding to AudioService. On connect it either hands the service this screen's
     * playlist or adopts the playlist the service already holds, so both sides share one current
     * index and state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast28666_Episode.this.serviceBound = false;
            Podcast28666_Episode.this.audioService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinderWrapper and the service read through serviceRef;
            // if that yields null, serviceBound stays false and nothing else runs.
            Podcast28666_Episode.this.audioService = (AudioService) ((ServiceBinderWrapper) iBinder).serviceRef.get();
            if (Podcast28666_Episode.this.audioService != null) {
                Podcast28666_Episode.this.serviceBound = true;
                Podcast28666_Episode.this.refreshSeekBar();
                if (Podcast28666_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast28666_Episode.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this screen's playlist and
                    // is marked as player type 2, the type that AudioServiceReceiver accepts.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast28666_Episode.this.audioService.setPlaylist(Podcast28666_Episode.this.playlist);
                        Podcast28666_Episode.this.audioService.playerType = 2;
                    } else if (Podcast28666_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast28666_Episode.this.playlist = servicePlaylist;
                    } else {
                        // A different playlist replaces the service's one only when the service's
                        // playlist is not Preparing, Playing or Paused, so opening this screen
                        // never interrupts other audio.
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing) {
                            if (servicePlaylist.state != AudioService.PlaybackState.Playing) {
                                if (servicePlaylist.state != AudioService.PlaybackState.Paused) {
                                    Podcast28666_Episode.this.audioService.setPlaylist(Podcast28666_Episode.this.playlist);
                                    Podcast28666_Episode.this.audioService.playerType = 2;
                                }
                            }
                        }
                    }
                    Podcast28666_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on the track shown here, the blink starts at once,
                    // so the paused look does not wait for the next state broadcast.
                    boolean pausedOnThisTrack = Podcast28666_Episode.this.audioService != null && Podcast28666_Episode.this.playlist.getCurrentIndex() == Podcast28666_Episode.this.trackIndex && Podcast28666_Episode.this.audioService.currentState == AudioService.PlaybackState.Paused;
                    if (pausedOnThisTrack) {
                        AudioItem item = Podcast28666_Episode.this.playlist.getCurrentItem();
                        if (item != null && item.isSameItem(Podcast28666_Episode.this.audioService.getCurrentItem())) {
                            Podcast28666_Episode.this.startStatusBlink();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // With no local playlist, the screen adopts the service's playlist only when it is
                // player type 2 and was made for this activity. It matches when the stored class
                // name equals this class or this class name contains the stored activity name, and
                // then it shows the service's current track.
                Playlist servicePlaylist = Podcast28666_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast28666_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast28666_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
                        Podcast28666_Episode.this.playlist = servicePlaylist;
                        Podcast28666_Episode.this.loadTrack(Podcast28666_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }
    };
    /**
     * Handles binding to AudioCacheService. It selects audio_cache.dat as the active file and
     * merges Podcast28666_cache.dat into it; the same pair is sent again in onStart when the
     * service is already bound. Then it refreshes status and menu for the track on screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast28666_Episode.this.cacheServiceBound = false;
            Podcast28666_Episode.this.audioCacheService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast28666_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinderWrapper) iBinder).serviceRef.get();
            // cacheServiceBound is set even when serviceRef yields null; audioCacheService then
            // stays null and every user of it null-checks it.
            Podcast28666_Episode.this.cacheServiceBound = true;
            if (Podcast28666_Episode.this.audioCacheService != null) {
                Podcast28666_Episode.this.audioCacheService.setActiveFile("audio_cache.dat");
                Podcast28666_Episode.this.audioCacheService.loadAndMerge("Podcast28666_cache.dat");
                if (Podcast28666_Episode.this.playlist != null) {
                    AudioItem item = Podcast28666_Episode.this.playlist.getItem(Podcast28666_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast28666_Episode.this.updateCacheState(item.uri);
                        // The saved position is restored only when the player is not on this
                        // track. When it is, refreshSeekBar and progressUpdater supply the live
                        // position instead.
                        boolean playingThisTrack = Podcast28666_Episode.this.audioService != null && Podcast28666_Episode.this.playlist.isSamePlaylist(Podcast28666_Episode.this.audioService.getPlaylist()) && Podcast28666_Episode.this.audioService.currentTrackIndex == Podcast28666_Episode.this.trackIndex;
                        if (!playingThisTrack) {
                            Podcast28666_Episode.this.restoreSeekProgress(item.uri);
                        }
                    }
                    Podcast28666_Episode.this.updateMenuItems();
                }
            }
        }
    };
    /**
     * Position of this podcast in the parent's activity_000_classes array, found in onCreate; -1
     * means not found yet or not listed.
     */
    int parentIndex = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();
    /**
     * Gates the download and download-and-play entries in both the context menu and
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * serviceBound is true once the connection callback has a service. serviceBindRequested is
     * true from the bindService call onward, so onStop also unbinds a bind that never connected.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private boolean serviceBindRequested;
    private boolean cacheBindRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index into playlist of the episode on screen; -1 means none is loaded. It is saved under
     * "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * STREAM until onStart reads the user's preference; startPlayback uses it to choose between
     * streaming and downloading an uncached remote file.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The four menu items below are captured in onCreateOptionsMenu and stay null until the
     * options menu is first built, so every user null-checks them.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoCurrentTrackItem;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flips on each blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean statusBlinkVisible;
    // Toggles the current time label while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Podcast28666_Episode.this.currentTimeText != null) {
                Podcast28666_Episode.this.currentTimeText.setVisibility(Podcast28666_Episode.this.statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast28666_Episode.this.statusBlinkVisible = !Podcast28666_Episode.this.statusBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so posted tasks such as the delayed status restore after a delete
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Starting tint for controls and labels; applyTintColor replaces it with an explicit or
     * theme-derived color.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    private Playlist playlist;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Polls the player once per 1000 ms while it plays. The task reposts itself only while
     * isPlaying() holds, so a pause or stop ends the loop and refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28666_Episode.this.seekBar != null && Podcast28666_Episode.this.audioService != null
                    && (Podcast28666_Episode.this.audioService.isPlaying() || Podcast28666_Episode.this.audioService.isPaused())) {
                // Only the track on screen updates the bar. While another track plays, the loop
                // still runs but leaves the bar alone.
                boolean playingThisTrack = Podcast28666_Episode.this.playlist != null && Podcast28666_Episode.this.playlist.isSamePlaylist(Podcast28666_Episode.this.audioService.getPlaylist()) && Podcast28666_Episode.this.audioService.currentTrackIndex == Podcast28666_Episode.this.trackIndex;
                if (playingThisTrack) {
                    int position = Podcast28666_Episode.this.audioService.getCurrentPosition();
                    // A position of zero or less shows 0 ms as "0:00" instead of formatting the
                    // raw value.
                    if (position > 0) {
                        Podcast28666_Episode.this.seekBar.setProgress(position);
                        Podcast28666_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast28666_Episode.this.seekBar.setProgress(0);
                        Podcast28666_Episode.this.setCurrentTimeText("0:00");
                    }
                }
                if (Podcast28666_Episode.this.audioService.isPlaying()) {
                    Podcast28666_Episode.this.seekBar.postDelayed(Podcast28666_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns the cache status when it is not NONE, else the fallback. For example, a file the
     * cache marks DOWNLOADED stays DOWNLOADED while playing, and one with no entry or no bound
     * cache service gets the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = this.audioCacheService != null ? this.audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Asks the shared parentHelper whether the parent screen can be reached, passing "material" as
     * its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish() runs before the default back handling, so the activity closes even if the parent
     * handling would do something else.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Recolors the play/pause icons with SRC_IN and sets the text color of the time, status, track
     * and date labels. A color of -1 asks for a color that contrasts with the toolbar theme; if
     * that theme attribute does not resolve, the previous tintColor is used.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, themeResId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * The service is started as well as bound, so playback can go on after this screen unbinds in
     * onStop. If already bound, only the seek bar is refreshed; otherwise a bind is requested and
     * the seek bar refresh comes from the connection callback.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (this.serviceBound) {
            refreshSeekBar();
        } else {
            this.serviceBindRequested = true;
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Adds a context menu entry only if its id is not already present, so one id never appears
     * twice.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the label, while every other state shows its own label from
     * CacheState.getLabel.
     */
    private void updateStatusText(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the track on screen. Assets and local files play at once. A remote,
     * non-stream item needs the cache service: if cached it plays, in STREAM mode it streams, and
     * otherwise it downloads and autoplays when canStartDownload allows. Each play path sends the
     * seek bar position as SEEK_TO and stores it in the cache first, so playback resumes where the
     * bar stands.
     */
    private void startPlayback(PlayMode playMode) {
        if (this.playlist != null) {
            // Nothing happens unless the playlist holds an item at trackIndex. When bound, the
            // service gets this playlist as player type 2 with autoplay on before any intent is
            // sent.
            if (this.playlist.hasItem(this.trackIndex)) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                }
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null) {
                    // Assets and local files skip to the direct-play block after this branch; any
                    // other item needs the remote, non-stream branch to start anything.
                    if (!item.isAsset() && !item.isLocalFile()) {
                        if (!item.isStream() && item.isRemote()) {
                            if (this.audioCacheService != null) {
                                CacheItem.CacheState status;
                                if (this.audioCacheService.isReady(item.uri)) {
                                    Intent intent = new Intent("net.calsazo.quranSaudAlShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TRACK_INDEX", this.trackIndex);
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.PLAYER_TYPE", 2);
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.SEEK_TO", seekPosition);
                                    this.audioCacheService.setProgress(item.uri, seekPosition);
                                    // A cached file still shows STREAMING if the service is
                                    // streaming this same file, otherwise PLAYING.
                                    // getCurrentItem() is dereferenced whenever the service is
                                    // bound.
                                    status = this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    updateStatusText(status);
                                    startAndBindAudio(intent);
                                    return;
                                } else if (playMode == PlayMode.STREAM) {
                                    Intent intent = new Intent("net.calsazo.quranSaudAlShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TRACK_INDEX", this.trackIndex);
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.PLAYER_TYPE", 2);
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.SEEK_TO", seekPosition);
                                    this.audioCacheService.setProgress(item.uri, seekPosition);
                                    // The reverse of the cached case: the status shows PLAYING
                                    // only if the service is already playing this file from local
                                    // storage, otherwise STREAMING.
                                    status = this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                    updateStatusText(status);
                                    startAndBindAudio(intent);
                                    return;
                                } else if (canStartDownload(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageChecker.isExternalStorageAvailable()) {
                                            this.audioCacheService.setProgress(item.uri, getSeekPosition());
                                            if (!this.audioCacheService.downloadFile(uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            return;
                                        }
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    return;
                                } else {
                                    return;
                                }
                            }
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    }
                    Intent intent = new Intent("net.calsazo.quranSaudAlShuraim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The buttons area's click listener
     * switches between pause and play, so a tap on it does what the visible button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True unless the cache already has the file queued, downloading, downloaded or playing. It is
     * false whenever the cache service is unbound, so no download can start before the cache
     * service connects.
     */
    private boolean canStartDownload(String fileName) {
        if (this.audioCacheService != null) {
            CacheItem.CacheState status = this.audioCacheService.getStatus(fileName);
            return !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
        } else {
            return false;
        }
    }

    /**
     * Shows the item at index and makes it the current track; an index with no item leaves
     * everything unchanged. After the views are filled, cache status, saved position, duration,
     * menus and the player state are synced in that order.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String pubDate = item.pubDate;
                String dateText = "";
                // A parsable date becomes relative text with abbreviated units and months, counted
                // in minutes from now; an unparsable date is shown as the raw feed string.
                if (!(pubDate == null || pubDate.length() <= 0)) {
                    Date date = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = pubDate;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex == -1 || this.playlist == null) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    // Track numbers are shown from 1. For example, trackIndex 2 in a 10-item
                    // playlist passes 3 and 10 to the x_of_y format.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else if (textView != null) {
                    textView.setText(dateText);
                    textView.setVisibility(View.VISIBLE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description is replaced by the no_description text; an empty string
                    // is shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateCacheState(item.uri);
                // The download bar stays visible only while the cache reports DOWNLOADING for this
                // item, so moving from a downloading track to another hides it.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekProgress(item.uri);
                // item.duration is in seconds while positions are in milliseconds, so the bar's
                // max is multiplied by 1000. For example, 125 s gives "2:05"-style text from
                // formatSeconds and a max of 125000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityTitles.getTitle(this, this.parentIndex)).append(")");
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the track on screen; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isCurrentTrack: the service must hold this playlist and its currentTrackIndex
     * must equal trackIndex.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty never matches, so the "" from getCurrentFile() for a missing track never
     * counts as the current file.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheState(String fromUri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Works only when the service is on this track. The PAUSED status is written to the cache
     * before the PAUSE intent, so the stored state already matches the pause.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("net.calsazo.quranSaudAlShuraim.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Seek bar progress in milliseconds, used as the resume point; 0 when no seek bar exists.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * URI of the item at trackIndex, or "" when no playlist or item exists. Callers compare with
     * it and use the empty string as "no file".
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateCacheState(String fromUri) {
        if (this.audioCacheService != null) {
            updateStatusText(this.audioCacheService.getStatus(fromUri));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position of zero or less leaves the seek bar and time label as they are.
     */
    private void restoreSeekProgress(String file) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The goto-current-track item should show when the service holds this playlist but its current
     * track differs from the one on screen. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldShow) {
                this.gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and invalidates the
     * menu only if one changed. Download needs a remote, uncached item that canStartDownload
     * allows; cancel needs DOWNLOADING; delete needs a remote item the cache can play. Without the
     * cache service or a playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isReady(currentFile);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean shouldShow = downloadable && canStartDownload(currentFile);
                if (visible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean shouldShow = downloadable && isDownloading(currentFile);
                if (visible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean shouldShow = item != null && item.isRemote() && this.audioCacheService.isReady(getCurrentFile());
                if (visible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Pulls the current state from the player instead of waiting for a broadcast, as loadTrack
     * does after showing a new item. Playing and Stopped fall back to the cache status, Paused
     * shows PAUSED and starts the blink. Preparing only sets "buffering" for an uncached remote
     * item, and any other state leaves the status text unchanged.
     */
    private void syncWithService() {
        String currentFile;
        if (this.audioService != null) {
            updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            CacheItem.CacheState resolvedCacheState;
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopStatusBlink();
                currentFile = getCurrentFile();
                resolvedCacheState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startStatusBlink();
                resolvedCacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                currentFile = getCurrentFile();
                resolvedCacheState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopStatusBlink();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isReady(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            updateStatusText(resolvedCacheState);
        }
    }

    /**
     * Puts the bar at 0 and the label at "0:00"; the max and total time are left as they are.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Fills the seek bar from one of two sources. If the player is prepared on this track, the
     * max, position and total time come from the service and the poll loop starts while playing.
     * Otherwise the position saved in the cache is shown. It does nothing while the player is
     * unbound, and it looks the bar up again each time rather than reusing the cached reference.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                int position;
                int duration;
                boolean playingThisTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
                if (this.audioService.isPrepared() && playingThisTrack) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    position = this.audioService.getCurrentPosition();
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    // A duration of zero or less shows "0:00" as the total time.
                    setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    AudioItem item;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(this.trackIndex);
                    } else {
                        item = null;
                    }
                    if (this.audioCacheService == null || item == null) {
                        this.seekBar.setProgress(0);
                    } else {
                        position = this.audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            this.seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            this.seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                // Only user drags are acted on. The player seeks only when it is on this track,
                // but the new position is always saved to the cache, so a later play starts from
                // it through getSeekPosition.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Podcast28666_Episode.this.audioService != null) {
                            boolean playingThisTrack = Podcast28666_Episode.this.playlist != null && Podcast28666_Episode.this.playlist.isSamePlaylist(Podcast28666_Episode.this.audioService.getPlaylist()) && Podcast28666_Episode.this.audioService.currentTrackIndex == Podcast28666_Episode.this.trackIndex;
                            if (playingThisTrack) {
                                Podcast28666_Episode.this.audioService.seekTo(progress);
                            }
                            Podcast28666_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (Podcast28666_Episode.this.audioCacheService != null) {
                                Podcast28666_Episode.this.audioCacheService.setProgress(Podcast28666_Episode.this.getCurrentFile(), progress);
                            }
                        }
                    }
                });
                boolean playing = this.audioService.isPlaying() && playingThisTrack;
                updatePlayPauseButtons(playing);
            }
        }
    }

    private void startStatusBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * The blink stops only while the label reference exists, and the label is then left visible so
     * a stopped blink never leaves it hidden.
     */
    private void stopStatusBlink() {
        if (this.blinkController != null) {
            if (this.currentTimeText != null) {
                this.blinkController.stop();
                this.currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs the context menu entries that onCreateContextMenu adds under ids 11 to 19. Download
     * entries fall back to a startService intent when the cache service is unbound. Entries 11, 14
     * and 15 break out of the switch to the analytics call at the end; the others return true at
     * once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // Download-and-play passes a PendingIntent made with a fresh request code
                        // from RequestCodes.next(), so it does not replace an earlier download's
                        // autoplay intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast28666.createAutoplayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                            break;
                        }
                        intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", true);
                        intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", getCurrentFile());
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(this.playMode);
                break;
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("net.calsazo.quranSaudAlShuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Rewind works on the service's current item, which may differ from the one on screen,
            // while the bar is reset only when that track is also the one on screen.
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentFile());
                    return true;
                }
                intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up views that exist for the activity's whole life: it inflates the controls stub, wires
     * the play, pause and buttons-area clicks and context menus, and finds parentIndex. Track
     * loading itself happens in onStart, which reads the playlist and the index kept here or in
     * the launch intent.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28666_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id.
            viewStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.parentIndex == -1) {
            // Find this section's position among the parent activity's class names.
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int classArrayRes : classArrays) {
                String[] classNames = getResources().getStringArray(classArrayRes);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    // An entry matches when the package name plus "." plus the entry equals the
                    // full class name, and the first match ends both loops.
                    if ("net.calsazo.quranSaudAlShuraim.Podcast28666".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            this.parentIndex = foundIndex;
        }
        if (bundle != null) {
            // The index saved under "Track" is kept, so onStart loads that track again after
            // recreation.
            this.trackIndex = bundle.getInt("Track");
            if (!(this.playlist == null || this.trackIndex == -1)) {
                loadTrack(this.trackIndex);
            }
        }
        if (!(this.playlist == null || this.trackIndex != -1 || getIntent() == null)) {
            int index = getIntent().getIntExtra(EXTRA_TRACK_INDEX, -1);
            this.playlist = Podcast28666_PlaylistManager.getCurrentPlaylist();
            loadTrack(index);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTintColor(-1);
    }

    /**
     * Builds the context menu from the current cache and player state. There are three cases: a
     * remote item that is not cached yet gets download, cancel and stream entries; an unbound
     * player gets only play; a bound player gets play, pause and stop as they apply. Rewind and
     * delete are added in every case once the cache service and playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isRemote() && !this.audioCacheService.isReady(getCurrentFile())) {
                    boolean canStream = false;
                    if (downloadsEnabled && canStartDownload(getCurrentFile())) {
                        addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFile = getCurrentFile();
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState status = this.audioCacheService.getStatus(currentFile);
                        // Streaming is offered only when the cache shows no streaming, download,
                        // downloaded, playing or paused activity for this file.
                        canStream = !(status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED);
                    }
                    if (canStream) {
                        addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentPlaying() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // isCurrentPlaying() is false while the player is unbound, so this check
                    // passes and play is always offered here.
                    if (!(isCurrentPlaying() && this.audioService.isPlaying())) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!(isCurrentPlaying() && this.audioService.isPlaying())) {
                        addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered only when the bar is past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.audioCacheService.isReady(getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto-current-track, download, cancel and delete items so
     * updateMenuItems and updateGotoTrackItem can toggle them later. Share stays in the menu, as
     * an always-shown action with its icon, only when shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A relaunch of this single instance takes the manager's latest playlist if it has one and
     * shows the requested index; an intent without the extra keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast28666_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Runs the options menu actions. Preferences and share break out of the switch to a shared
     * startActivity call; every other case returns on its own. Download, delete and cancel act on
     * getCurrentFile(), and delete and download fall back to a service intent when the cache
     * service is unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(getCurrentFile());
                    return true;
                }
                intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.FROM_URI", getCurrentFile());
                intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case R.id.goto_current_track:
                int messageRes;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    // With no current track, or no playlist, a toast names the reason instead of
                    // loading anything.
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The share text is the title, then author, album and a short date in parentheses
                // as far as they exist, then a space and the URI. For example, title T with author
                // A and album B gives "T (A, B) " followed by the URI. Without a playlist the
                // activity title is shared, and an item index with no item shares an empty text.
                String shareText = "";
                String listeningTo = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        listeningTo = shareItem.title;
                        String author = shareItem.author;
                        String album = shareItem.album;
                        String pubDate = shareItem.pubDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            Date date;
                            listeningTo = listeningTo + " (";
                            if (hasAuthor) {
                                listeningTo = listeningTo + author;
                                if (hasAlbum) {
                                    listeningTo = listeningTo + ", " + album;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                listeningTo = listeningTo + album;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        listeningTo = listeningTo + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(pubDate);
                                if (date != null) {
                                    listeningTo = listeningTo + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            listeningTo = listeningTo + ")";
                        }
                        shareText = listeningTo + " ";
                        shareText += shareItem.uri;
                    }
                    listeningTo = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("net.calsazo.quranSaudAlShuraim.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-applies menu visibility each time the menu is prepared. Unlike updateMenuItems, download
     * items also require downloadsEnabled, and cancel shows for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // Goto-current-track is shown only when the service holds this playlist and its
                // current index is set and differs from the track on screen.
                this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        if (downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isRemote() && !this.audioCacheService.isReady(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && canStartDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isReady(getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the playlist and track first, then reads the play mode, binds both services and
     * registers the three receivers, and finally fills the seek bar. The bind flags keep repeated
     * starts from binding twice. The cache service is also started and bound with BIND_IMPORTANT.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast28666_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index;
            // A track already chosen, from saved state or an earlier start, wins over the launch
            // intent's index.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                loadTrack(index);
            } else if (getIntent() != null) {
                index = getIntent().getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (index != -1) {
                    loadTrack(index);
                }
            }
        }
        this.playMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("net.calsazo.quranSaudAlShuraim.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.quranSaudAlShuraim.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            intent = new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast28666_cache.dat");
        }
        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("net.calsazo.quranSaudAlShuraim.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            filter = new IntentFilter("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }
        // Registered together with the other receivers only once per start, since onStop clears
        // the fields.
        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        // Runs after binding is requested, but it fills the bar only once the player is bound; a
        // later connection calls it again.
        refreshSeekBar();
    }

    /**
     * Saves cache state before unbinding while the service reference still exists. The order
     * matters because the field is cleared just below. Clearing the view references makes the next
     * start look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A background color of -1 leaves the control and header backgrounds as they are. The text
     * color goes to applyTintColor, where -1 means a color derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
