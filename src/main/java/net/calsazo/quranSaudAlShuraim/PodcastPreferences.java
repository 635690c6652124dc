/*
 * Inflates R.xml.podcast_preferences as the settings screen and reads the play mode it stores;
 * getPlayMode works from any Context, whether or not the screen was ever opened.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's preference screen: how an episode plays (streamed, or downloaded first).
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** @return the chosen play mode, STREAM until one is chosen */
    static PlayMode getPlayMode(Context context) {
        // The stored value is a PlayMode constant's name, and with nothing stored the STREAM name
        // is used; a stored string naming no constant makes valueOf throw
        // IllegalArgumentException.
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(mode);
    }
}
