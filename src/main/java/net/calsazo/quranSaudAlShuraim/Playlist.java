/*
 * Holds an ordered list of AudioItems plus the current position, and offers two ways to produce
 * one. Expander turns parallel string arrays into items, and build() puts them into a new
 * Playlist. PlaylistLoader writes a Playlist to a private file and reads it back with data
 * streams, in one fixed field order that load and save must share. Both helpers keep a volatile
 * state that another thread can set to cancelled, and both check it only between items.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of AudioItems with its metadata. AudioService plays it and keeps its current index and
 * playback state here; activityClassName and activityName name the screen that plays it.
 */
public class Playlist {
    public final String id;
    public String name;
    public String creator;
    /** Base URL that remote file names are resolved against. */
    public String location;
    public String info;
    public String image;
    public String activityClassName = "";
    public String activityName = "";
    /**
     * Volatile so a state written on one thread is seen at once on others; nothing else
     * synchronises it.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void addItem(AudioItem item) { items.add(item); }

    public int size() { return items.size(); }

    public boolean hasItem(int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(int index) { return hasItem(index) ? items.get(index) : null; }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * An index out of range clears the position instead of failing. For example, 5 on a three-item
     * list gives -1, and getCurrentItem then returns null.
     */
    void setCurrentIndex(int index) { currentIndex = hasItem(index) ? index : -1; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean isSamePlaylist(Playlist other) {
        // Compares only id and item count, not the items. Two lists with id "a" and 10 items each
        // match even if their tracks differ, and a null id never matches.
        return other != null && id != null && id.equals(other.id) && size() == other.size();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A presence flag goes first so that null survives the round trip. writeUTF alone cannot
        // write null, and it rejects strings longer than 65535 encoded bytes.
        out.writeBoolean(value != null);
        if (value != null) { out.writeUTF(value); }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Saves a playlist to, and reads one from, a file in the app's private files, together with
     * the time it was saved. A missing file is a FileNotFoundException. state may be set to
     * CANCELLED from another thread; a load then stops between items.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The read order below must mirror save() field for field. Java evaluates arguments
            // left to right, so the two readString calls in the constructor yield id and then
            // name, just as the item constructor below takes uri, title, description and then
            // type.
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.creator = readString(in);
                loaded.location = readString(in);
                loaded.info = readString(in);
                loaded.image = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel stops between items and returns before playlist is assigned.
                    // createPlaylist then keeps giving the previous playlist, which is null for a
                    // loader made with no arguments.
                    if (state == LoaderState.CANCELLED) { return; }
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), in.readInt());
                    item.pubDate = readString(in);
                    item.author = readString(in);
                    item.album = readString(in);
                    item.duration = in.readInt();
                    item.path = readString(in);
                    loaded.addItem(item);
                }
                playlist = loaded;
                // A cancel that arrives after the last item leaves state CANCELLED even though the
                // playlist was loaded.
                if (state == LoaderState.RUNNING) { state = LoaderState.FINISHED; }
            } catch (IOException e) {
                // Covers a missing file too, since FileNotFoundException is an IOException; state
                // becomes FAILED and the caller still gets the exception.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Needs the playlist given to the constructor; MODE_PRIVATE replaces any earlier file
            // with the same name.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The timestamp is taken before writing and kept in the field, so after a save it
                // holds exactly the time written to the file.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.creator);
                writeString(out, playlist.location);
                writeString(out, playlist.info);
                writeString(out, playlist.image);
                out.writeInt(playlist.size());
                for (AudioItem item : playlist.items) {
                    writeString(out, item.uri);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    out.writeInt(item.type);
                    writeString(out, item.pubDate);
                    writeString(out, item.author);
                    writeString(out, item.album);
                    out.writeInt(item.duration);
                    writeString(out, item.path);
                }
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist createPlaylist(Context context) { return playlist; }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds a playlist's items from four parallel arrays: files, titles, descriptions and track
     * types ("asset", "file", "remote" or "stream"). Remote and stream file names are resolved
     * against location unless they are full URLs.
     */
    public static class Expander {
        private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public final String id;
        public final String name;
        public String creator;
        public String location;
        public String info;
        public String image;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private static String at(String[] values, int index) {
            // Missing values come back as null, whether the array is null or shorter than files.
            // For example, two titles for three files leave the third title null.
            return values != null && index < values.length ? values[index] : null;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.CANCELLED) { return this; }
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                String file = files[i];
                String trackType = at(trackTypes, i);
                // Any other or missing type, such as null or "mp3", becomes TYPE_REMOTE.
                int type = "asset".equals(trackType) ? AudioItem.TYPE_ASSET
                        : "file".equals(trackType) ? AudioItem.TYPE_LOCAL_FILE
                        : "stream".equals(trackType) ? AudioItem.TYPE_STREAM : AudioItem.TYPE_REMOTE;
                String uri = file;
                // The test compares type constants, so it applies to every type numbered at or
                // above TYPE_REMOTE. For example, location "media" with file "01.mp3" gives
                // "media/01.mp3", the same result as location "media/".
                if (type >= AudioItem.TYPE_REMOTE && !file.contains("://") && location != null) {
                    uri = location.endsWith("/") ? location + file : location + "/" + file;
                }
                String title = at(titles, i);
                // A missing title falls back to the raw file name.
                AudioItem item = new AudioItem(uri, title != null ? title : file, at(descriptions, i), type);
                // author and album are copied now, so creator must be set before addTracks for
                // items to carry it.
                item.author = creator;
                item.album = name;
                item.path = file;
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            // A build after cancel gives null; otherwise each built Playlist holds the same
            // AudioItem objects as tracks, not copies.
            if (state == ExpanderState.CANCELLED) { return null; }
            Playlist playlist = new Playlist(id, name);
            playlist.creator = creator;
            playlist.location = location;
            playlist.info = info;
            playlist.image = image;
            for (AudioItem item : tracks) { playlist.addItem(item); }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() { state = ExpanderState.CANCELLED; }

        public boolean isPending() { return state == ExpanderState.PENDING; }
        public boolean isRunning() { return state == ExpanderState.RUNNING; }
        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }
    }
}
