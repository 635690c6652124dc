/*
 * Plays one Playlist at a time through a single MediaPlayer. PLAY, PAUSE and STOP start intents
 * drive it, and bound screens can also call seekTo, setPlaylist and setAutoPlay. play() releases
 * any old player, picks an asset, a local file, a cached file or the stream URL, and prepares
 * asynchronously. onPrepared then applies the pending seek and starts or pauses the track,
 * onCompletion moves to the next index, and onError resets to Stopped. Every state change goes
 * through setState, which copies the state into the playlist and the cache service and broadcasts
 * it. While Playing, a handler loop broadcasts the position each second, and managers' worker
 * threads reach the service only through adoptPlaylist, which posts onto the main-thread handler.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the current Playlist with a MediaPlayer. PLAY, PAUSE and
 * STOP intents drive it; every change of state, track and position goes out as a local
 * broadcast. A remote item that AudioCacheService holds plays from its file, otherwise it streams
 * from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until a track is prepared. Preparing lasts from prepareAsync up to onPrepared, after
     * which the state is Playing, or Paused when autoPlay is off.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.calsazo.quranSaudAlShuraim.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Period of the position broadcasts sent while Playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, so playlist managers can update the playlist it holds. */
    private static volatile AudioService runningService;

    /**
     * Taken from the PLAY intent's extra and echoed in every state broadcast; an intent without
     * the extra keeps the last value.
     */
    public int playerType;
    /**
     * In this class it changes only in setState, which also broadcasts the change.
     */
    public volatile PlaybackState currentState = PlaybackState.Stopped;
    /**
     * -1 means no track. A PLAY intent without a track index uses this one.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; every player call that needs a
     * prepared player checks it first.
     */
    private boolean prepared;
    /**
     * When false, onPrepared leaves the track Paused at its start or pending seek, so a later PLAY
     * for the same index resumes it without preparing again.
     */
    private boolean autoPlay = true;
    /**
     * True for an asset, a local file or a cached copy, and false only while a remote item streams
     * from its URL. It decides PLAYING versus STREAMING in the cache status.
     */
    private boolean playingFromFile;
    /**
     * Milliseconds to seek to once the player is prepared; 0 means none.
     */
    private int pendingSeek;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the cache binding connects and after it disconnects. While it is null, remote
     * items stream and no cache status is set.
     */
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the wrapper this app's services return from onBind, and its serviceRef
            // yields the cache service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinderWrapper) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * It re-posts itself only while Playing, so the loop ends at the first tick after a pause or
     * stop; releasePlayer and setState also clear it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public Playlist getPlaylist() { return playlist; }

    /**
     * Passing the same instance does nothing. A different playlist, or null, first stops and
     * releases the player, then the current index comes from the playlist, or is -1 for null.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != playlist) {
            stopPlayback();
            this.playlist = playlist;
            currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        }
    }

    public int getPlayerType() { return playerType; }

    public PlaybackState getState() { return currentState; }

    /** The item of the current track; an empty item when there is none. */
    public AudioItem getCurrentItem() {
        // Callers never get null: when there is no playlist or getItem gives null, an item with
        // null fields and -1 comes back.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : new AudioItem(null, null, null, -1);
    }

    /**
     * Returns 0 before preparation, so screens can poll it while Preparing or Stopped without
     * touching an unprepared or released player.
     */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }

    public int getDuration() { return prepared ? player.getDuration() : 0; }

    public boolean isPlaying() { return currentState == PlaybackState.Playing; }

    public boolean isPaused() { return currentState == PlaybackState.Paused; }

    public boolean isPrepared() { return prepared; }

    /**
     * A remote item counts as streaming only when it did not come from its cached file.
     */
    public boolean isStreaming() { return prepared && getCurrentItem().isRemote() && !playingFromFile; }

    public boolean isPlayingLocalFile() { return prepared && playingFromFile; }

    /**
     * Before preparation the position is only stored for onPrepared, and a later play() call
     * replaces it with its own seekTo.
     */
    public void seekTo(int positionMillis) {
        if (prepared) {
            player.seekTo(positionMillis);
            broadcastPosition();
        } else {
            pendingSeek = positionMillis;
        }
    }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    static void onPlaylistLoaded(Playlist playlist) { adoptPlaylist(playlist); }

    static void onPlaylistExpanded(Playlist playlist) { adoptPlaylist(playlist); }

    /**
     * Managers call this on their worker thread; a running service that holds a playlist of the
     * same id and is not playing from it takes the new one, whatever its size, on the main thread.
     */
    private static void adoptPlaylist(final Playlist playlist) {
        // Read once into a local, so the posted task keeps this instance even if runningService
        // changes.
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread when the task runs, not when it is posted, so a
                    // track started in between blocks the swap. For example, a Stopped service
                    // holding a playlist with the same id swaps in the expanded one, while a
                    // Playing service or a different id is left alone.
                    if (service.playlist != null && playlist.id != null && playlist.id.equals(service.playlist.id)
                            && service.currentState == PlaybackState.Stopped) {
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else, so managers can reach this instance through
        // adoptPlaylist.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The binding is asynchronous: audioCacheService stays null until onServiceConnected, so a
        // PLAY that arrives first streams a remote item even if it is cached.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any other action including START, falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Missing extras keep the current track and start from 0 ms. For example, an intent
            // with only EXTRA_SEEK_TO 30000 resumes or re-prepares the current track at 30 s.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex), intent.getIntExtra(EXTRA_SEEK_TO, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // Not sticky: the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track, or prepares the track at index and starts it from seekTo ms.
     */
    private void play(int index, int seekTo) {
        // Does nothing when there is no playlist or no item at the index, so no state or track
        // broadcast follows.
        if (playlist == null || !playlist.hasItem(index)) { return; }
        // Fast path: the paused, prepared current track resumes on the same player, and a seekTo
        // of 0 keeps the paused position. Any other case, including PLAY on the track already
        // playing, prepares again from scratch.
        if (index == currentTrackIndex && prepared && currentState == PlaybackState.Paused) {
            if (seekTo > 0) { player.seekTo(seekTo); }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        // The track-change broadcast goes out only for a new index, and before the new player
        // exists.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            send(trackChanged);
        }
        // Keeps the playlist's own index in step, so a playlist handed back through setPlaylist
        // resumes at this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // By default every non-remote item plays from a file; the cache branch below also sets
            // this for a remote item.
            playingFromFile = !item.isRemote();
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.path);
            } else if (audioCacheService != null && audioCacheService.isReady(item.uri)) {
                playingFromFile = true;
                player.setDataSource(audioCacheService.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync, so the Playing or Paused from onPrepared
            // always comes after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            send(new Intent(BROADCAST_ERROR));
        }
    }

    private void pause() {
        // Ignored unless prepared and Playing, so a pause during Preparing does not keep the track
        // from starting.
        if (prepared && currentState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Sent here once because the position loop stops when Playing ends, so screens learn
            // where the pause landed.
            broadcastPosition();
        }
    }

    private void stopPlayback() {
        // Records whether anything was active, so stopping a service that is already Stopped
        // broadcasts nothing.
        boolean wasActive = currentState != PlaybackState.Stopped;
        releasePlayer();
        if (wasActive) { setState(PlaybackState.Stopped); }
    }

    private void releasePlayer() {
        // Cleared first, so no tick reads the position of a player being released.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player existed, so the position getters report 0.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Applies the seek from play() or seekTo() once, then clears it so a later prepare does
        // not repeat it.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        if (autoPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances one index. For example, when track 4 ends and the playlist has item 5, play(5,
        // 0) broadcasts a track change and prepares it; after the last item the service stops.
        if (playlist != null && playlist.hasItem(currentTrackIndex + 1)) {
            play(currentTrackIndex + 1, 0);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion and
        // no next track starts.
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR));
        return true;
    }

    /**
     * Announces the state, and records it in the cache for a remote item, so screens can tell
     * a streamed item from one played from its cached file.
     */
    private void setState(PlaybackState state) {
        currentState = state;
        if (playlist != null) { playlist.state = state; }
        AudioItem item = getCurrentItem();
        // Preparing leaves the cache status as it was. Paused and Stopped map directly, and
        // Playing becomes PLAYING from a file or STREAMING from the URL.
        if (audioCacheService != null && item.isRemote() && state != PlaybackState.Preparing) {
            audioCacheService.setStatus(item.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : playingFromFile ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        send(intent);
        // Removing before posting keeps a single position loop even when Playing is set several
        // times; the first position broadcast comes one interval later.
        if (state == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
        send(intent);
    }

    private void send(Intent intent) {
        // LocalBroadcastManager matches categories the way an IntentFilter does, so receivers must
        // list the default category to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this instance through the wrapper's serviceRef, as cacheConnection
        // does with the cache service.
        return new ServiceBinderWrapper<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releases first, so no callback or position tick runs after the cache is unbound.
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only while it still points here, so a newer instance created in the meantime
        // stays registered.
        if (runningService == this) { runningService = null; }
        super.onDestroy();
    }
}
