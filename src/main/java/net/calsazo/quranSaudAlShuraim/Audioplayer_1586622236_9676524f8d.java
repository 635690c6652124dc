/*
 * Ties the shared player screen to its own playlist manager and resources. The constructor passes
 * the manager class, its action prefix, the title, the number 3, and the files, titles,
 * descriptions and track types arrays, and the three overrides send load intents and the current
 * playlist to that same manager.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;

/** The audio section of Al-Fatihah and short surahs. */
public class Audioplayer_1586622236_9676524f8d extends AudioPlayerActivity {
    public Audioplayer_1586622236_9676524f8d() {
        super(Audioplayer_1586622236_9676524f8d_PlaylistManager.class, Audioplayer_1586622236_9676524f8d_PlaylistManager.getActionPrefix(), R.string.Audioplayer_1586622236_9676524f8d_activity_title, 3,
                R.array.Audioplayer_1586622236_9676524f8d_files, R.array.Audioplayer_1586622236_9676524f8d_titles, R.array.Audioplayer_1586622236_9676524f8d_descriptions, R.array.Audioplayer_1586622236_9676524f8d_track_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) { return Audioplayer_1586622236_9676524f8d_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    protected void setManagerPlaylist(Playlist playlist) { Audioplayer_1586622236_9676524f8d_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    protected Playlist getManagerPlaylist() { return Audioplayer_1586622236_9676524f8d_PlaylistManager.getCurrentPlaylist(); }
}
