/*
 * Ties the shared audio player screen to Audio318218_PlaylistManager. The constructor passes the
 * manager's class and action prefix, the title, player type 6 and the section's four arrays in
 * files, titles, descriptions, track types order; the three overrides route the base class's load
 * intent and static playlist to that manager.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;

/** The audio section of Al-Baqarah and An-Nas. */
public class Audio318218 extends AudioPlayerActivity {
    public Audio318218() {
        super(Audio318218_PlaylistManager.class, Audio318218_PlaylistManager.getActionPrefix(), R.string.Audio318218_activity_title, 6,
                R.array.Audio318218_files, R.array.Audio318218_titles, R.array.Audio318218_descriptions, R.array.Audio318218_track_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) { return Audio318218_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    protected void setManagerPlaylist(Playlist playlist) { Audio318218_PlaylistManager.setLoadedPlaylist(playlist); }

    @Override
    protected Playlist getManagerPlaylist() { return Audio318218_PlaylistManager.getLoadedPlaylist(); }
}
