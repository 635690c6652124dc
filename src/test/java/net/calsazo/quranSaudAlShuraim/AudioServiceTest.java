/*
 * Drives AudioService by handing intents straight to onStartCommand, with AudioCacheService bound
 * to it. It checks three things: the order of the state broadcasts, the playlist index, and the
 * data source the service gives to the first shadow MediaPlayer. The cache service's binder is
 * registered before AudioService is created, so the bind the service makes reaches a real
 * instance. Each test then goes through send(), which idles the main looper so posted callbacks
 * and local broadcasts land before the assertions.
 */
package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The cache is keyed by full URI, so tests build keys as BASE plus the track name, the same
     * way the playlist resolves them.
     */
    private static final String BASE = "http://127.0.0.1:8000/audio/";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the STATE extra of every broadcast in arrival order; tests compare the whole list, so
     * one extra or missing broadcast fails them.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Filled by the create listener, so index 0 is the first player the service made in a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioCacheService cacheService;
    private AudioService service;
    private Playlist playlist;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            states.add(intent.getStringExtra("net.calsazo.quranSaudAlShuraim.extra.STATE"));
        }
    };

    @Before
    public void setUp() {
        // Every source plays for a minute; the players made are kept to read their sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The binding the platform would make: AudioService binds the cache service on create.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cacheService.onBind(null));
        // Created only after the binder is registered; created earlier, its bind would find no
        // service to connect to.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The service connection is delivered through the main looper, so idling here lets the
        // bind complete before any intent is sent.
        shadowOf(Looper.getMainLooper()).idle();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // An IntentFilter rejects a broadcast carrying a category it does not list, so DEFAULT is
        // added to match state broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Playlist.Expander expander = new Playlist.Expander("test", "Test");
        expander.location = BASE;
        // Names are joined to location, so track 1 becomes BASE + "b.mp3", the source the first
        // test expects.
        playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, null, null, null).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.onDestroy();
        cacheService.onDestroy();
    }

    /**
     * Every intent carries a track index and player type 1, even PAUSE and STOP; idling after the
     * call lets prepare and play callbacks run, which is what produces the "Playing" broadcast.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseAndStopAreEachAnnounced() {
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // With no cache file made active, the track is streamed and the cache service records it
        // as STREAMING.
        assertEquals(CacheItem.CacheState.STREAMING, cacheService.getStatus(BASE + "b.mp3"));
        assertEquals(DataSource.toDataSource(BASE + "b.mp3"), shadowOf(players.get(0)).getDataSource());

        send(AudioService.ACTION_PAUSE, 1);
        send(AudioService.ACTION_STOP, 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void remoteItemHeldByTheCachePlaysFromItsFile() {
        // A cache file loaded earlier holds track 0, downloaded.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        String path = loaded.getDirectory() + "/a.mp3";
        loaded.setFilePath(BASE + "a.mp3", path);
        loaded.setFlag(BASE + "a.mp3", true);
        loaded.setState(BASE + "a.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCache("audio_service_test.dat", loaded);
        // Registered under a name and then made active, so the lookup for track 0 goes through
        // this map and not an empty one.
        cacheService.setActiveFile("audio_service_test.dat");

        send(AudioService.ACTION_PLAY, 0);
        // The player is given the file path rather than the URL, which is how the test sees the
        // cached copy was used.
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
        assertTrue(service.isPlayingLocalFile());
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}
