/*
 * Opens each of the four sections from the launcher under Robolectric and checks their track
 * lists, playback and track-info dialogs. A local server on port 8000 serves files from
 * stubs/server. The cache and audio services are created by hand and registered as the binders
 * that bindService hands back. Started services never run on their own: open runs the playlist
 * manager requests a section starts, and the play test passes the audio request to AudioService
 * itself.
 */
package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The four audio player sections, opened from the launcher (rows 1 to 4) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerSectionsTest {
    /**
     * Prefix of the extra names read from AudioService's state broadcasts.
     */
    private static final String EXTRA = "net.calsazo.quranSaudAlShuraim.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by open; tearDown destroys them unless a test has already destroyed and
     * removed one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Last segments of the playlist manager actions that open ran, in order.
     */
    private final List<String> ranActions = new ArrayList<>();
    /**
     * Every state broadcast received, in order of delivery; tests read the last one.
     */
    private final List<Intent> states = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cacheService;
    private AudioService audioService;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { states.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        // Files under stubs/server, taken relative to the working directory, are served at their
        // own path; anything else gets 404 with no body, which is what a length of -1 means.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/server" + exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Every media source reports a 60000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The bindings the platform would make.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService for this component now hands back this service's own binder, as the platform
        // would after binding.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(stateReceiver, filter);
        // Delivers anything that creating the services posted to the main looper.
        idle();
    }

    @After
    public void tearDown() {
        // Each opened activity is run through pause, stop and destroy so that no section outlives
        // the test.
        for (ActivityController<?> controller : opened) { controller.pause().stop().destroy(); }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stateReceiver);
        // trackInfoOfAnUnreachableTrackShowsTheToast stops the server and sets it to null, so it
        // is stopped here only if it is still running.
        if (server != null) { server.stop(0); }
        audioService.onDestroy();
        cacheService.onDestroy();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, sleeping 20 ms before each idle, about five seconds in all; fails
        // with "timed out" if the condition never holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the launcher's row, starts the section it names, and runs the manager intents it starts. */
    @SuppressWarnings("unchecked")
    private ActivityController<?> open(int row) throws Exception {
        // setup runs the launcher through create, start and resume, so its list is laid out before
        // a row is clicked.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        ((RecyclerView) launcher.findViewById(R.id.section_list)).getChildAt(row).performClick();
        // The row's click started the section activity; its intent names the class to build and is
        // passed on, so the section sees the same extras.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<?> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(controller);
        idle();
        // Cleared so that ranActions holds only the requests this opening started.
        ranActions.clear();
        // getNextStartedService removes each intent it returns, so the loop ends once none are
        // left, and requests started while one is handled are picked up before it ends.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Bindings are listed too; the PlaylistManager intents are run.
            if (!started.getComponent().getClassName().endsWith("_PlaylistManager")) { continue; }
            // Records the action's last segment, such as LOAD or EXPAND.
            ranActions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
            // Runs the IntentService's handling directly on this thread, then idles so that
            // anything it posted is delivered.
            Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(started.getComponent().getClassName()), started)
                    .create().handleIntent();
            idle();
        }
        return controller;
    }

    private static ListView tracks(ActivityController<?> controller) {
        return ((Activity) controller.get()).findViewById(R.id.track_list);
    }

    private void assertListsItsTracks(ActivityController<?> controller) {
        String name = controller.get().getClass().getSimpleName();
        // The expected titles come from the string array named after the section's class plus
        // _titles; getIdentifier returns 0 when no such array exists, and getStringArray then
        // throws.
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName()));
        ListView list = tracks(controller);
        // The class name is the failure message, so a mismatch shows which section failed.
        assertEquals(name, titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).title);
        }
    }

    /**
     * A first opening must run LOAD then EXPAND and write a .playlist file named after the section
     * class in the app's files directory; a second opening, with that file in place, must run LOAD
     * alone and list the same tracks.
     */
    @Test
    public void eachSectionListsItsTracksByExpandThenByLoad() throws Exception {
        for (int row = 1; row <= 4; row++) {
            ActivityController<?> first = open(row);
            assertEquals(Arrays.asList("LOAD", "EXPAND"), ranActions);
            assertListsItsTracks(first);
            assertTrue(app.getFileStreamPath(first.get().getClass().getSimpleName() + ".playlist").exists());
            // Destroyed and removed here so tearDown does not destroy it a second time.
            first.pause().stop().destroy();
            opened.remove(first);

            ActivityController<?> again = open(row);
            assertEquals(Arrays.asList("LOAD"), ranActions);
            assertListsItsTracks(again);
        }
    }

    /**
     * In each section, tapping the second track must leave AudioService playing that same item
     * with a player type other than 2.
     */
    @Test
    public void tappingATrackPlaysItUnderTheSectionsPlayerType() throws Exception {
        for (int row = 1; row <= 4; row++) {
            ListView list = tracks(open(row));
            list.performItemClick(null, 1, 1);
            // The tap only started AudioService; its request is handed to onStartCommand directly,
            // and idling then delivers the state broadcasts.
            audioService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            idle();
            Intent last = states.get(states.size() - 1);
            assertEquals("Playing", last.getStringExtra(EXTRA + "STATE"));
            assertEquals(((AudioItem) list.getAdapter().getItem(1)).uri, ((AudioItem) last.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
            // The default of 2 makes a missing extra fail this check as well.
            assertNotEquals(2, last.getIntExtra(EXTRA + "PLAYER_TYPE", 2));
        }
    }

    /**
     * Sections 2 and 3: long-clicking the first track must show a dialog titled with the track and
     * listing its tags. The tags are registered for track_info.tmp in the cache directory, so they
     * appear only if the track is read from that path.
     */
    @Test
    public void trackInfoOfARemoteTrackShowsItsTagsInDialog2() throws Exception {
        String downloaded = new File(app.getCacheDir(), "track_info.tmp").getPath();
        ShadowMediaMetadataRetriever.addMetadata(downloaded, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saud Al-Shuraim");
        ShadowMediaMetadataRetriever.addMetadata(downloaded, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Holy Quran");
        for (int row = 2; row <= 3; row++) {
            ListView list = tracks(open(row));
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // ProgressDialog is a subclass of AlertDialog, so it is excluded here to wait past any
            // progress dialog to the info dialog itself.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(((AudioItem) list.getAdapter().getItem(0)).title, shadowOf(dialog).getTitle().toString());
            String message = shadowOf(dialog).getMessage().toString();
            // The message is the failure text, so a mismatch shows what was displayed.
            assertTrue(message, message.contains("Artist: Saud Al-Shuraim") && message.contains("Album: The Holy Quran"));
            dialog.dismiss();
        }
    }

    /**
     * With the server stopped the track cannot be fetched, so the unable_to_get_track_info toast
     * must appear and no info dialog may be shown.
     */
    @Test
    public void trackInfoOfAnUnreachableTrackShowsTheToast() throws Exception {
        server.stop(0);
        // Set to null so that tearDown does not stop it again.
        server = null;
        for (int row = 2; row <= 3; row++) {
            ListView list = tracks(open(row));
            // The toast count is taken before the long-click so that only a new toast ends the
            // wait.
            int toasts = ShadowToast.shownToastCount();
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Only progress dialogs may have been shown; any other dialog means track info was
            // displayed despite the failure.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertTrue(dialog instanceof ProgressDialog);
            }
        }
    }

    /**
     * A stream item gets its dialog at once from its own fields, with no wait, and the section's
     * info button must be enabled.
     */
    @Test
    public void trackInfoOfAStreamShowsItsOwnFieldsAndEnablesTheInfoButton() throws Exception {
        ActivityController<?> section = open(2);
        ListView list = tracks(section);
        AudioItem stream = (AudioItem) list.getAdapter().getItem(2);
        assertTrue(stream.isStream());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(stream.title, shadowOf(dialog).getTitle().toString());
        assertTrue(((Activity) section.get()).findViewById(R.id.track_info_button).isEnabled());
    }
}
