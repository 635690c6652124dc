/*
 * Callback that takes the URI of a cache item and the state just set on it.
 */
package net.calsazo.quranSaudAlShuraim;

/**
 * Told of every state set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
