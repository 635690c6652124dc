/*
 * Callback that is handed the TrackDetails read from a track.
 */
package net.calsazo.quranSaudAlShuraim;

/** Receives the tags read from a track. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails info);
}
