/*
 * Holds the mutable record for one cached audio item, together with the CacheState values that
 * AudioService also uses when it maps playback onto PLAYING, STREAMING, PAUSED and STOPPED.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, the state of the item, whether
 * the file is present (flag) and the resume position in milliseconds (progress).
 */
public class CacheItem {

    /**
     * Download and playback states of a cached item. Each has a label for the status text.
     */
    public enum CacheState {
        /**
         * Each constant carries the string resource of its status text, and getLabel resolves it
         * through the given context.
         */
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * Starts empty rather than null.
     */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean flag;
    public int progress;

    /**
     * A new item that is not in any map: no file, NONE, no progress.
     */
    public static CacheItem empty() {
        // Each call returns a fresh instance, so changing one item never changes another.
        return new CacheItem();
    }
}
