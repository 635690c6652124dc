/*
 * Tests the launcher, the podcast's episode list and its episode screen end to end. The feed and
 * audio come from a real HTTP server on a local port that serves files under stubs/server.
 * AudioCacheService and AudioService are each created once in setUp and bound as the platform
 * would bind them. Robolectric only records startService calls, so runStartedServices drains that
 * queue into the running instances through start(), which reuses one controller per class. waitFor
 * polls while pumping started services, because feed loading and downloads run on other threads.
 */
package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The launcher, the podcast's episode list and its episode screen, against stubs/server on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String EPISODE_3 = "http://127.0.0.1:8000/podcast/episode3.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by the download test or by tearDown; after that, every await returns at
     * once, so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean slow;
    private HttpServer server;
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void setUp() {
        // Makes the platform report external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The services the screens bind, bound as the platform would bind them.
        cache = start(AudioCacheService.class, new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.START", null, app, AudioCacheService.class));
        // This binding matches only an intent equal to this one, with the same action and
        // component, so the screens must bind with that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.calsazo.quranSaudAlShuraim.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Started only after the cache binding is in place, so whatever the audio service binds on
        // start can connect.
        audio = start(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Serves stubs/server; with slow set, an MP3 stops after 1000 bytes until released. */
    private void serve() throws Exception {
        // The port is fixed, so serve() can run only once per test; a second call would fail to
        // bind while the first server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path maps onto stubs/server; a missing file gets 404 with no body, since
            // -1 means no response body.
            File file = new File("stubs/server" + exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            // Only the extension decides the type: .mp3 is sent as audio and every other file as
            // an RSS feed.
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
            // The full length is declared up front, then sent as the first 1000 bytes and the
            // rest. With slow set, an MP3 stalls in between for up to 5 seconds, waiting on
            // release.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (slow && file.getName().endsWith(".mp3")) {
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T start(Class<T> type, Intent intent) {
        // Reuses the controller already in running, so the app's later start intents reach the
        // same instance setUp bound, not a new one.
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // withIntent and startCommand deliver the intent to onStartCommand and return the running
        // service.
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** Runs each service the app started, on the instance that is running, as the system would. */
    private void runStartedServices() throws Exception {
        // Idled first so work posted by the last action has made its startService calls before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns. The looper is idled after each one
        // because handling an intent can start further services, which this loop then also picks
        // up.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 500 rounds of about 10 ms plus the pumping, then asserts, so a timeout
        // fails with the condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            runStartedServices();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Podcast28666_Episode openEpisode(int track) throws Exception {
        serve();
        // The playlist is loaded synchronously from the served feed before the episode screen is
        // built, so the screen finds one to show.
        Robolectric.buildIntentService(Podcast28666_PlaylistManager.class, Podcast28666_PlaylistManager.createLoadIntent(app)).create().handleIntent();
        Podcast28666_Episode episode = Robolectric.buildActivity(Podcast28666_Episode.class,
                new Intent(app, Podcast28666_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
        runStartedServices();
        return episode;
    }

    @Test
    public void launcherOpensThePodcastWhoseEpisodeListOpensAnEpisode() throws Exception {
        serve();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView sections = launcher.findViewById(R.id.section_list);
        for (int i = 0; i < sections.getChildCount(); i++) {
            // Prints each section's label so the list is visible if the next assertion fails.
            System.out.println("Launcher section: " + ((TextView) sections.getChildAt(i)).getText());
        }
        assertEquals("Podcast", ((TextView) sections.getChildAt(0)).getText().toString());
        // Robolectric only records the activity a click starts, so the test builds it from the
        // recorded intent.
        sections.getChildAt(0).performClick();
        Podcast28666 podcast = Robolectric.buildActivity(Podcast28666.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView episodes = podcast.findViewById(R.id.episode_list);
        // The feed arrives over HTTP on another thread, so the test waits until the adapter holds
        // all three episodes.
        waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 3);
        assertEquals("Surah Ya-Sin", episodes.getAdapter().getItem(1));

        // Position 1 is the second episode, which the screen labels "2 of 3".
        episodes.performItemClick(null, 1, 1);
        Podcast28666_Episode episode = Robolectric.buildActivity(Podcast28666_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
        View screen = episode.getWindow().getDecorView();
        assertEquals("Surah Ya-Sin", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertFalse(text(screen, R.id.date_text).startsWith("Mon, 30 Nov 2026"));
        assertEquals("14:20", text(screen, R.id.time_total));
        assertEquals("Recitation of Surah Ya-Sin.", text(screen, R.id.description_text));
    }

    @Test
    public void unreadableFeedShowsAnError() throws Exception {
        // No serve() is called here, so nothing listens on the port and the feed request fails,
        // which should bring up error_loading_feed.
        Podcast28666 podcast = Robolectric.buildActivity(Podcast28666.class).setup().get();
        runStartedServices();
        waitFor(() -> text(podcast.getWindow().getDecorView(), R.id.empty_text).equals(app.getString(R.string.error_loading_feed)));
        assertEquals(View.VISIBLE, podcast.findViewById(R.id.empty_text).getVisibility());
    }

    @Test
    public void playStreamsAndTheControlsDrivePlayback() throws Exception {
        Podcast28666_Episode episode = openEpisode(0);
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        // The click starts AudioService by intent; delivering it and idling lets the zero-delay
        // prepare finish, so the state is Playing.
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(EPISODE_3, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(screen, R.id.status_text));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. A value of 5000 ms shows as "0:05"
        // and is also stored as the cached progress for the URI.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals(5000, cache.getProgress(EPISODE_3));
        assertEquals("0:05", text(screen, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, cache.getProgress(EPISODE_3));

        // A new intent for track 2 changes only the episode on screen; goto_current_track goes
        // back to the episode that is playing.
        episode.onNewIntent(new Intent(app, Podcast28666_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Surah Al-Kahf", text(screen, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Surah Al-Mulk", text(screen, R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        String shared = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Surah Al-Mulk (Saud Al-Shuraim, Quran Recitation Podcast, "));
        // The shared text must end with the playing episode's URI, after a closing parenthesis and
        // a space.
        assertTrue(shared, shared.endsWith(") " + EPISODE_3));

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void downloadModeDownloadsAndTheContextMenuCancelsDeletesAndAutoplays() throws Exception {
        // commit() writes synchronously, so the mode is already set when the episode screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        // Set before serve() runs, so the MP3 stalls after 1000 bytes and the download stays in
        // progress long enough to be seen.
        slow = true;
        Podcast28666_Episode episode = openEpisode(0);
        View screen = episode.getWindow().getDecorView();
        screen.findViewById(R.id.play).performClick();
        waitFor(() -> text(screen, R.id.status_text).startsWith("Downloading"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());

        // After this menu item the test expects the download to end CANCELLED; the latch is
        // released only then, so the stalled transfer can finish.
        episode.onContextItemSelected(new RoboMenuItem(13));
        runStartedServices();
        release.countDown();
        waitFor(() -> cache.getStatus(EPISODE_3) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isReady(EPISODE_3));

        // The latch is already released, so the download this item starts can run to the end and
        // leave a file.
        episode.onContextItemSelected(new RoboMenuItem(12));
        waitFor(() -> cache.isReady(EPISODE_3));
        File file = new File(cache.getFilePath(EPISODE_3));
        assertTrue(file.exists());
        // This item is expected to show "Deleted" and remove the downloaded file.
        episode.onContextItemSelected(new RoboMenuItem(19));
        waitFor(() -> text(screen, R.id.status_text).equals("Deleted"));
        assertFalse(file.exists());

        // This item is expected to end in playback of the same URI from a local file.
        episode.onContextItemSelected(new RoboMenuItem(11));
        waitFor(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertEquals(EPISODE_3, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocalFile());
    }
}
