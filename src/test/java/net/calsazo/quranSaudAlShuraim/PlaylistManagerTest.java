/*
 * Runs four playlist-manager IntentServices through the same LOAD, EXPAND and CANCEL cases, giving
 * each intent a fresh instance. Each Section bundles a manager class, its resource name, its
 * action prefix and the static setter and getter for the playlist it holds. run() registers a
 * local receiver for the manager's five broadcast kinds, handles one intent, idles the main looper
 * and returns what arrived. The playlist lives in static state, so tests set or clear it through
 * the setter before each run; only that state and saved files carry over between runs.
 */
package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four PlaylistManagers, each run as the app starts it: one intent at a time. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix across all managers, while actions and broadcasts use each
     * section's own prefix.
     */
    private static final String EXTRA = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.";

    /**
     * name is both the playlist id given by setBase and the start of the section's array resource
     * names; prefix is the manager's action prefix.
     */
    private static final class Section {
        final String name;
        final Class<? extends IntentService> manager;
        final String prefix;
        final Consumer<Playlist> setter;
        final Supplier<Playlist> getter;

        Section(String name, Class<? extends IntentService> manager, String prefix, Consumer<Playlist> setter, Supplier<Playlist> getter) {
            this.name = name;
            this.manager = manager;
            this.prefix = prefix;
            this.setter = setter;
            this.getter = getter;
        }
    }

    /**
     * The last section reads and writes its playlist through setLoadedPlaylist and
     * getLoadedPlaylist instead of the current-playlist pair.
     */
    private static final Section[] SECTIONS = {
        new Section("Audioplayer_1586622236_9676524f8d", Audioplayer_1586622236_9676524f8d_PlaylistManager.class,
                Audioplayer_1586622236_9676524f8d_PlaylistManager.getActionPrefix(),
                Audioplayer_1586622236_9676524f8d_PlaylistManager::setCurrentPlaylist, Audioplayer_1586622236_9676524f8d_PlaylistManager::getCurrentPlaylist),
        new Section("Audioplayer_1586622275_ea2ecb4a3c", Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.class,
                Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.getActionPrefix(),
                Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager::setCurrentPlaylist, Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager::getCurrentPlaylist),
        new Section("Audioplayer_1586622300_fb96942806", Audioplayer_1586622300_fb96942806_PlaylistManager.class,
                Audioplayer_1586622300_fb96942806_PlaylistManager.getActionPrefix(),
                Audioplayer_1586622300_fb96942806_PlaylistManager::setCurrentPlaylist, Audioplayer_1586622300_fb96942806_PlaylistManager::getCurrentPlaylist),
        new Section("Audio318218", Audio318218_PlaylistManager.class, Audio318218_PlaylistManager.getActionPrefix(),
                Audio318218_PlaylistManager::setLoadedPlaylist, Audio318218_PlaylistManager::getLoadedPlaylist),
    };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of every run, so run hands back a copy that a later run cannot change.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Runs one intent through a new instance of the section's manager and returns its broadcasts. */
    private List<Intent> run(Section section, String action, Consumer<Intent> extras) {
        return run(section, action, extras, false);
    }

    /** As above; with cancelFirst, the instance is sent CANCEL before it handles the intent. */
    private List<Intent> run(Section section, String action, Consumer<Intent> extras, boolean cancelFirst) {
        received.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) { received.add(intent); }
        };
        IntentFilter filter = new IntentFilter();
        // Broadcast actions take the form prefix + "broadcast." + kind, the same suffix kind()
        // reads back.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(section.prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(section.prefix + "action." + action);
        extras.accept(intent);
        // Only create() runs here, so a CANCEL sent next reaches onStartCommand of this same
        // instance before handleIntent processes the main intent.
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(section.manager, intent).create();
        if (cancelFirst) {
            manager.get().onStartCommand(new Intent(section.prefix + "action.CANCEL"), 0, 1);
        }
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the looper is
        // idled before the receiver is removed; otherwise no broadcast would be collected.
        manager.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return new ArrayList<>(received);
    }

    /**
     * Keeps the text after the last dot, so an action ending in "broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_SAVED".
     */
    private static String kind(Intent broadcast) {
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private int array(Section section, String suffix) {
        // Looks the array up by name, such as section name + "_files"; getIdentifier gives 0 when
        // no such resource exists.
        return context.getResources().getIdentifier(section.name + "_" + suffix, "array", context.getPackageName());
    }

    /** The section's base playlist, made the manager's current one. */
    private static Playlist setBase(Section section) {
        Playlist base = new Playlist(section.name, "Base");
        // Expanded items take this location before each file name, as the check on item 0 expects.
        base.location = "http://127.0.0.1:8000/audio/";
        section.setter.accept(base);
        return base;
    }

    /** An EXPAND of the section's four arrays; saved to file unless it is null. */
    private Consumer<Intent> expand(Section section, String file) {
        return i -> {
            i.putExtra(EXTRA + "FILES_RES_ID", array(section, "files"));
            i.putExtra(EXTRA + "TITLES_RES_ID", array(section, "titles"));
            i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(section, "descriptions"));
            i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(section, "track_types"));
            // FILENAME and SAVE_AFTER_EXPANDING are only ever sent together; with a null file the
            // manager only expands.
            if (file != null) {
                i.putExtra(EXTRA + "FILENAME", file);
                i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            }
        };
    }

    @Test
    public void expandFromSectionArraysSavesAFileThatLoadReadsBack() {
        for (Section section : SECTIONS) {
            setBase(section);
            String file = section.name + ".playlist";
            List<Intent> broadcasts = run(section, "EXPAND", expand(section, file));
            // Exactly two broadcasts are expected, EXPANDED before SAVED, and the section name
            // labels a failure.
            assertEquals(section.name, 2, broadcasts.size());
            assertEquals("PLAYLIST_EXPANDED", kind(broadcasts.get(0)));
            assertEquals("PLAYLIST_SAVED", kind(broadcasts.get(1)));
            String[] files = context.getResources().getStringArray(array(section, "files"));
            Playlist expanded = section.getter.get();
            assertEquals(files.length, expanded.size());
            assertEquals("http://127.0.0.1:8000/audio/" + files[0], expanded.getItem(0).uri);
            // getFileStreamPath points into the app's private files directory, where the saved
            // playlist is expected.
            assertTrue(context.getFileStreamPath(file).exists());

            // Cleared so the playlist seen after LOAD must come from the file, not from the
            // expand.
            section.setter.accept(null);
            broadcasts = run(section, "LOAD", i -> {
                i.putExtra(EXTRA + "FILENAME", file);
                i.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            });
            assertEquals("PLAYLIST_LOADED", kind(broadcasts.get(0)));
            // The id read back equals the one setBase gave, so the id survives a save followed by
            // a load.
            assertEquals(section.name, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = section.getter.get();
            assertEquals(files.length, loaded.size());
            assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
            assertEquals(expanded.getItem(1).uri, loaded.getItem(1).uri);
        }
    }

    @Test
    public void loadOfMissingFileIsNotFoundAndEmptyNameIsAnError() {
        for (Section section : SECTIONS) {
            section.setter.accept(null);
            // A name with no file behind it gives PLAYLIST_NOT_LOADED with status NOT_FOUND and
            // leaves the playlist null.
            List<Intent> broadcasts = run(section, "LOAD", i -> i.putExtra(EXTRA + "FILENAME", "missing.playlist"));
            assertEquals("PLAYLIST_NOT_LOADED", kind(broadcasts.get(0)));
            assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertNull(section.getter.get());

            // An empty name gives an ERROR broadcast instead, with status ERROR_LOADING.
            broadcasts = run(section, "LOAD", i -> i.putExtra(EXTRA + "FILENAME", ""));
            assertEquals("ERROR", kind(broadcasts.get(0)));
            assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheServiceHoldingItsBase() {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache binder is registered before AudioService is created, so the audio service's
        // bind finds it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.get().onBind(null));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (Section section : SECTIONS) {
            // The same audio service is reused for all four sections; each round gives it that
            // section's base.
            audio.get().setPlaylist(setBase(section));
            run(section, "EXPAND", expand(section, null));
            // assertSame requires the service to end up holding the very object the manager holds,
            // not an equal copy.
            assertSame(section.name, section.getter.get(), audio.get().getPlaylist());
        }
        audio.destroy();
        cache.destroy();
    }

    @Test
    public void expandAfterACancelEndsCancelledWithOneError() {
        for (Section section : SECTIONS) {
            setBase(section);
            // With CANCEL handled first, the EXPAND yields exactly one broadcast, an ERROR with
            // status CANCELLED_EXPANDING, and neither EXPANDED nor SAVED.
            List<Intent> broadcasts = run(section, "EXPAND", expand(section, null), true);
            assertEquals(section.name, 1, broadcasts.size());
            assertEquals("ERROR", kind(broadcasts.get(0)));
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
