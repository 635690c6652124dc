/*
 * Lets a bound client ask the cache for one URI's download state and its playback resume point.
 */
package net.calsazo.quranSaudAlShuraim;

/**
 * What a bound client can ask the cache about one URI.
 */
public interface AudioCache {
    CacheItem.CacheState getStatus(String fromUri);

    /**
     * @return the saved resume position in milliseconds, or -1 when there is none
     */
    int getProgress(String fromUri);
}
