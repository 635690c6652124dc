/*
 * Reads the artist, album, genre and year tags of a local audio file through
 * MediaMetadataRetriever, and turns each missing tag into an empty string. read gives null in
 * place of details when no tag is set or the file cannot be read.
 */
package net.calsazo.quranSaudAlShuraim;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an audio file; a missing tag is "". */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackDetails(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /** @return the tags of the file at path, or null when it has none or cannot be read */
    static TrackDetails read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackDetails details = new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            // If all four tags are empty the file carries no tags, so null is returned rather than
            // an all-empty object.
            return (details.artist + details.album + details.genre + details.year).isEmpty() ? null : details;
        } catch (RuntimeException e) {
            // A missing or unreadable file makes setDataSource throw a runtime exception, which
            // read reports as null.
            return null;
        } finally {
            try {
                // This runs on every path, so the retriever's native resources are freed whether
                // the read succeeded or not.
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
