/*
 * Keeps the download bookkeeping of one cache file per URI: the file's path, its state, whether
 * the file is present (flag) and the resume progress. Getters answer defaults for an unknown URI,
 * while every setter goes through entry, so writing to an unknown URI creates its entry and can
 * evict the oldest one. save and load move a map to and from the app's private file in a fixed
 * binary layout, and the loader, saver and updater services use them on their worker threads.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI they were downloaded from. At most capacity
 * entries are kept: adding one more drops the oldest, and deletes its file if it is present,
 * telling deleteListener. Every state set on an item goes to statusListener. The methods are
 * synchronized because the saver and the updater read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A shared map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so setting one to null from another
     * thread between the check and the call cannot cause a NullPointerException.
     */
    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: the eldest is the URI added first, reads never
        // refresh an entry, and setting an existing URI keeps its place.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. Example: with capacity 3, adding a fourth URI makes the
                // size 4, so the first URI is removed and its file deleted. With capacity 0, as in
                // EMPTY, every entry is removed right after it is added.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.path;
        // Only a file the item marks as present and that exists on disk is deleted; an evicted
        // entry with flag false keeps whatever file it had.
        if (item.flag && path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // The listener is read when the deletion finishes, so a listener set after the
                    // eviction still hears about it.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The entry for fromUri, added as a new item when there is none.
     */
    private CacheItem entry(String fromUri) {
        // Callers hold the map's lock; every caller is synchronized or runs inside a synchronized
        // block.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Ready means the file is present (flag) and the item is not being downloaded and did not
     * fail or get cancelled: DOWNLOADED or READY, or a playback state set on the cached file.
     */
    public synchronized boolean isReady(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || !item.flag) {
            return false;
        }
        switch (item.state) {
            case NONE:
            case QUEUED:
            case DOWNLOADING:
            case CANCELLED:
            case ERROR:
                return false;
            default:
                return true;
        }
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        // The lock is released before notifying, so the listener runs without holding the map and
        // can call back into it.
        synchronized (this) {
            entry(fromUri).state = state;
        }
        notifyStatus(fromUri, state);
    }

    /**
     * @return the resume position in milliseconds, or -1 when fromUri has no entry
     */
    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        // Both fields change under one lock, so no reader sees the new progress with the old
        // state.
        synchronized (this) {
            CacheItem item = entry(fromUri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(fromUri, state);
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        entry(fromUri).flag = flag;
    }

    /**
     * @return the entry itself, or an empty item when there is none
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    /**
     * The last part of the entry's file path, "" when it has none.
     */
    public String getFileName(String fromUri) {
        // Through getFilePath an unknown URI gives "", whose name is also "".
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * A path in getDirectory that no file uses yet, named after the URI's hash and its last
     * segment, so the downloader never has to overwrite a file.
     */
    public String getTempPath(String fromUri) {
        // Example: a last segment "a b.mp3" gives "<hash>_a_b.mp3", and a URI with no segment
        // gives "<hash>_audio". If that name is taken, "1_<hash>_a_b.mp3", then "2_…", are tried
        // until one is free.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio");
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * The app's own directory on external storage, which needs no permission to write.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio";
    }

    /**
     * Adds every entry of other, replacing an entry of this map with the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock and then added under this one, so the two locks are
        // never held together and two maps merging into each other cannot deadlock. The CacheItem
        // objects are shared by both maps afterwards, and each put can evict this map's eldest
        // entry.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the map to the app's private file of that name. Cache file format: the entry count,
     * then per entry the URI, path, state name, flag and progress.
     */
    void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file's old contents. The lock is held over the whole write so
        // that the count written matches the entries that follow.
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            synchronized (this) {
                data.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    data.writeUTF(entry.getKey());
                    data.writeUTF(item.path);
                    data.writeUTF(item.state.name());
                    data.writeBoolean(item.flag);
                    data.writeInt(item.progress);
                }
            }
        }
    }

    /** Reads the app's private file of that name; a missing file is a FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The map starts with no listeners. A file holding more entries than the capacity
            // loses its earliest ones while loading, and their present files are deleted with no
            // one told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            // A count of zero or less yields an empty map.
            for (int count = data.readInt(); count > 0; count--) {
                String fromUri = data.readUTF();
                CacheItem item = new CacheItem();
                item.path = data.readUTF();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState,
                // which is why the loader and updater catch it.
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.flag = data.readBoolean();
                item.progress = data.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        }
    }
}
