/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. Each test builds a
 * service with a cache file loaded, then downloads, cancels, deletes, saves or merges, and checks
 * the file contents, item states and broadcasts. Services that the code under test starts are
 * never run on their own: runNext pops the next started intent and runs it, so each test fixes the
 * order of loads, downloads and saves. Waits poll the item status or the recorded broadcast names
 * while idling the main looper, where local broadcasts are delivered.
 */
package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import net.calsazo.quranSaudAlShuraim.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP_CACHE = "audio_cache.dat";
    private static final String PODCAST_CACHE = "Podcast28666_cache.dat";
    /**
     * 20000 bytes, refilled in setUp with (byte) i, so byte 300 holds 44; the repeating pattern
     * lets assertArrayEquals catch bytes that were dropped or written out of order.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds back the rest of every /slow response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The last segment of each cache broadcast's action, in order of delivery.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in broadcast.LOADED is
            // recorded as LOADED.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // /slow* sends its first 1000 bytes, then waits for the test to release the rest.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 makes the system pick a free port, which url reads back.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, so htmlResponseIsRefused can check
            // that a non-audio type ends in ERROR; every other path is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 20000-byte length is declared up front, so a /slow body stays incomplete
            // while its handler waits.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait lasts at most five seconds, so a test that never releases still
                    // lets the handler finish.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "DELETED", "ERROR"}) {
            filter.addAction("net.calsazo.quranSaudAlShuraim.AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so adding DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: receivers must not outlive the test.
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees any /slow handler still waiting, so its thread does not hang on for the
        // five-second timeout after the test.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, and idles the main
        // looper each round so that posted work and local broadcasts are delivered; the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next service that was started, as the system would. */
    private ServiceController<? extends Service> runNext() throws Exception {
        // getNextStartedService removes the intent it returns, so each call runs a different
        // request; startCommand(0, 1) delivers it as start id 1 to a freshly created instance of
        // its class.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** A new AudioCacheService as in a new process (no maps in memory), with fileName active and loaded. */
    private AudioCacheService startCache(String fileName) throws Exception {
        // The previous service is destroyed first, and its leftover start requests are drained
        // because each getNextStartedService call removes one.
        if (controller != null) {
            controller.destroy();
            while (shadowOf(app).getNextStartedService() != null) {
                // drop the final save request
            }
        }
        AudioCacheService.registerCache(APP_CACHE, null);
        AudioCacheService.registerCache(PODCAST_CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Cleared before the load starts, so the LOADED or ERROR waited for below comes from this
        // load and not from an earlier service.
        broadcasts.clear();
        controller.get().setActiveFile(fileName);
        runNext();
        waitFor(() -> broadcasts.contains("LOADED") || broadcasts.contains("ERROR"));
        return controller.get();
    }

    private File download(AudioCacheService service, String uri) throws Exception {
        // A true return means the download was accepted; runNext then runs the downloader service
        // it started, and the status poll waits for the whole file.
        assertTrue(service.startDownload(uri, false, false, null));
        runNext();
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADED);
        return new File(service.getFilePath(uri));
    }

    /** The last download to end makes the service save its cache. */
    private void runSave() throws Exception {
        // Cleared first so that a SAVED left from an earlier save cannot end the wait.
        broadcasts.clear();
        runNext();
        waitFor(() -> broadcasts.contains("SAVED"));
    }

    /**
     * The stored file must match the served bytes exactly, and the item must then report ready.
     */
    @Test
    public void startDownloadStoresTheFileAndMakesItReady() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/001.mp3");
        File file = download(service, uri);

        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isReady(uri));
    }

    /**
     * The cancel is sent while the server is holding back the last 19000 bytes, so the download is
     * truly under way when cancelDownload arrives.
     */
    @Test
    public void cancelDownloadStopsADownloadUnderWay() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/slow.mp3");
        service.startDownload(uri, false, false, null);
        ServiceController<? extends Service> downloader = runNext();
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload starts its own request, which is delivered to the running downloader as
        // start id 2, as the system sends a second command to a live service, and not to a new
        // instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The held bytes are released only after the cancel has been delivered.
        release.countDown();

        waitFor(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isReady(uri));
    }

    @Test
    public void deleteCacheRemovesTheFile() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/001.mp3");
        File file = download(service, uri);

        // The test waits for DELETED before checking the file, since the removal is finished by
        // then.
        assertTrue(service.deleteCache(uri));

        waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isReady(uri));
    }

    /**
     * Saves from one service, then builds a new one that must rebuild the item, with the same file
     * path, from the saved cache file alone.
     */
    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = url("/001.mp3");
        File file = download(startCache(APP_CACHE), uri);
        // The end of the last download requested a save; runSave runs it and waits for SAVED.
        runSave();

        AudioCacheService service = startCache(APP_CACHE);

        // startCache cleared the broadcasts, so this LOADED comes from the new service.
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(service.isReady(uri));
        assertEquals(file.getPath(), service.getFilePath(uri));
    }

    /**
     * The item is downloaded while PODCAST_CACHE is active and saved to that name in the app's
     * files directory; then a service with APP_CACHE active merges that file in.
     */
    @Test
    public void loadAndMergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        String uri = url("/001.mp3");
        File file = download(startCache(PODCAST_CACHE), uri);
        runSave();
        AudioCacheService service = startCache(APP_CACHE);
        File source = app.getFileStreamPath(PODCAST_CACHE);
        assertTrue(source.exists());

        // loadAndMerge starts a request that runNext below runs; the broadcasts are cleared in
        // between so that the wait sees this merge's LOADED.
        service.loadAndMerge(PODCAST_CACHE);
        broadcasts.clear();
        runNext();

        waitFor(() -> broadcasts.contains("LOADED") && !source.exists());
        assertTrue(service.isReady(uri));
        assertEquals(file.getPath(), service.getFilePath(uri));
        // Once merged, the source file is deleted and findCache no longer knows its name.
        assertNull(AudioCacheService.findCache(PODCAST_CACHE));
    }

    @Test
    public void htmlResponseIsRefused() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/index.html");
        service.startDownload(uri, false, false, null);
        runNext();

        waitFor(() -> service.getStatus(uri) == CacheState.ERROR);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isReady(uri));
    }

    /**
     * After each kind of request the service must not be left in the foreground: a finished
     * download and its save, a request for an item already cached, a refusal for want of storage,
     * and one more download.
     */
    @Test
    public void requestsThatStartNoDownloadLeaveTheForeground() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/001.mp3");
        download(service, uri);
        runSave();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already in the cache: answered at once.
        assertTrue(service.startDownload(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        // No storage: refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload(url("/002.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The next download that ends leaves the foreground again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download(service, url("/002.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A change stamped after a save has written the file, but before that save's SAVED is
     * delivered, must still reach a later save.
     */
    @Test
    public void aChangeMadeBeforeASaveIsConfirmedIsSavedAfterIt() throws Exception {
        AudioCacheService service = startCache(APP_CACHE);
        String uri = url("/001.mp3");
        download(service, uri);
        // The save the download's end started writes the file; its SAVED waits on the main looper.
        Intent save = shadowOf(app).getNextStartedService();
        // The save intent is handled directly on this thread, so the file is written while its
        // SAVED broadcast stays queued on the main looper.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5); // changes are stamped in milliseconds
        service.setProgressAndStatus(uri, 5000, CacheState.PAUSED);
        AudioCacheService.requestSave(app, service);
        // Idling delivers the first save's SAVED only now, after the change and a save request
        // have been made.
        shadowOf(Looper.getMainLooper()).idle();

        // runSave runs a further save request, which must write the change; the service built
        // below then reads progress 5000 back from the file.
        AudioCacheService.requestSave(app, service);
        runSave();
        assertEquals(5000, startCache(APP_CACHE).getProgress(uri));
    }
}
