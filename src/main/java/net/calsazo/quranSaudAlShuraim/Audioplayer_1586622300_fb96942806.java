/*
 * Ties the shared player screen to its own playlist manager and resources, and adds track info
 * matched by file path. requestTrackInfo clears failedDownloadUrl and starts a fetch; the
 * TrackDownloadListener stores the URL of an HTTP or connection failure and passes every result to
 * processDownload. processDownload has TrackTagsCallback fill the track fields from the tags read,
 * runs TrackInfoFailedRunnable when a URL was recorded, or only closes dialog 3. Both fill paths
 * clear the old info, set every field, refresh the rows and the info button, and show dialog 2,
 * where getTrackInfoTitle and getTrackInfoText read the fields back.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio section of Al-Kahf and Maryam, with track info: a long press on a track fetches it
 * (TrackDownloadListener hears the download, TrackTagsCallback shows the tags read,
 * ItemFieldsRunnable the track's own fields, TrackInfoFailedRunnable the failure).
 */
public class Audioplayer_1586622300_fb96942806 extends AudioPlayerActivity {
    /** The URL whose download failed, for the request running; null while none failed. */
    String failedDownloadUrl;
    /**
     * Always the item's own title, never a tag value.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Path of the track the info is about; getTrackDetail uses it to pick the one row that shows
     * tags.
     */
    String trackPath;
    /**
     * False from clearTrackInfo until a fill path has set every field, and it decides whether the
     * info button shows.
     */
    boolean trackInfoReady;

    public Audioplayer_1586622300_fb96942806() {
        super(Audioplayer_1586622300_fb96942806_PlaylistManager.class, Audioplayer_1586622300_fb96942806_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1586622300_fb96942806_activity_title, 5,
                R.array.Audioplayer_1586622300_fb96942806_files, R.array.Audioplayer_1586622300_fb96942806_titles,
                R.array.Audioplayer_1586622300_fb96942806_descriptions, R.array.Audioplayer_1586622300_fb96942806_track_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) { return Audioplayer_1586622300_fb96942806_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    protected void setManagerPlaylist(Playlist playlist) { Audioplayer_1586622300_fb96942806_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    protected Playlist getManagerPlaylist() { return Audioplayer_1586622300_fb96942806_PlaylistManager.getCurrentPlaylist(); }

    @Override
    protected boolean requestTrackInfo(AudioItem item) {
        // Cleared first, so this request reports a failure only if its own download records a URL.
        failedDownloadUrl = null;
        fetchTrackInfo(item, new TrackDownloadListener(this, item), new ItemFieldsRunnable(this, item));
        return true;
    }

    /** The download is over: its tags, or the failure recorded; a cancelled one only closes dialog 3. */
    void processDownload(AudioItem item, DownloadResult result) {
        // A file in the result means the download worked and its tags are read; without one, a
        // recorded URL marks a failure.
        if (result.file != null) {
            readTrackInfo(result, new TrackTagsCallback(this, item), new ItemFieldsRunnable(this, item));
        } else if (failedDownloadUrl != null) {
            new TrackInfoFailedRunnable(this).run();
        } else {
            removeDialog(3);
        }
    }

    void clearTrackInfo() {
        // Nulls every field and lowers the flag, so no value from an earlier track carries over
        // into the next.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackPath = null;
        trackInfoReady = false;
    }

    /** The row of the track the info is about shows its tags. */
    void updateAudioListItem() { refreshTracks(); }

    void updateTrackInfoButton() { showTrackInfoButton(trackInfoReady); }

    @Override
    protected String getTrackDetail(AudioItem item) {
        // Matches by path, so two rows with the same title are told apart: only the row whose path
        // equals trackPath gets artist, album and genre joined. Other rows get null, as does a row
        // with a null path.
        return item.path != null && item.path.equals(trackPath) ? join(trackArtist, trackAlbum, trackGenre) : null;
    }

    @Override
    protected String getTrackInfoTitle() { return trackTitle; }

    @Override
    protected String getTrackInfoText() {
        // Fills the slots in the order artist, album, genre, comment, path; the comment is always
        // empty on both fill paths.
        return getString(R.string.track_info_details, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /**
     * Keeps the screen and the item of one request, so the result goes back to the item that was
     * asked for.
     */
    static final class TrackDownloadListener implements Downloader.DownloadListener {
        final Audioplayer_1586622300_fb96942806 audioPlayer;
        final AudioItem item;
        TrackDownloadListener(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onDownloadStatus(String url, int statusCode) {
            // Only an HTTP error or a failed connection stores the URL that failed on the player;
            // other codes are ignored here.
            if (statusCode == Downloader.STATUS_HTTP_ERROR || statusCode == Downloader.STATUS_CONNECTION_FAILED) {
                audioPlayer.failedDownloadUrl = url;
            }
        }

        @Override
        public final void onDownloadResult(DownloadResult result) {
            // Every result, including failed and cancelled ones, ends in processDownload, which
            // tells them apart.
            audioPlayer.processDownload(item, result);
        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audioplayer_1586622300_fb96942806 audioPlayer;
        final AudioItem item;
        TrackTagsCallback(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails info) {
            // Dialog 3 closes first, then the old info is cleared, which also turns trackInfoReady
            // false.
            audioPlayer.removeDialog(3);
            audioPlayer.clearTrackInfo();
            audioPlayer.trackTitle = item.title;
            // Null info still completes. Artist, album and genre become empty strings, while title and
            // path always come from the item.
            if (info == null) {
                audioPlayer.trackArtist = "";
                audioPlayer.trackAlbum = "";
                audioPlayer.trackGenre = "";
            } else {
                audioPlayer.trackArtist = info.artist;
                audioPlayer.trackAlbum = info.album;
                audioPlayer.trackGenre = info.genre;
            }
            audioPlayer.trackComment = "";
            // Set before updateAudioListItem, so the refresh finds this track's row through
            // getTrackDetail.
            audioPlayer.trackPath = item.path;
            audioPlayer.updateAudioListItem();
            // Set only after every field above is filled.
            audioPlayer.trackInfoReady = true;
            audioPlayer.updateTrackInfoButton();
            // Dialog 2 opens last, when the getters it reads return complete fields.
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Fills the info from the item alone, with no tags read; requestTrackInfo and processDownload
     * each pass one along.
     */
    static final class ItemFieldsRunnable implements Runnable {
        final Audioplayer_1586622300_fb96942806 audioPlayer;
        final AudioItem item;
        ItemFieldsRunnable(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        /**
         * Same fields as the TrackInfoCallback path, with all metadata empty. As there, the button is
         * updated after trackInfoReady is set.
         */
        @Override
        public final void run() {
            audioPlayer.removeDialog(3);
            audioPlayer.clearTrackInfo();
            audioPlayer.trackTitle = item.title;
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackGenre = "";
            audioPlayer.trackComment = "";
            // As in TrackTagsCallback, the path is set before the refresh so the row matches.
            audioPlayer.trackPath = item.path;
            audioPlayer.updateAudioListItem();
            audioPlayer.trackInfoReady = true;
            audioPlayer.updateTrackInfoButton();
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Shows only the failure message; the track fields and trackInfoReady keep whatever they held.
     */
    static final class TrackInfoFailedRunnable implements Runnable {
        final Audioplayer_1586622300_fb96942806 audioPlayer;
        TrackInfoFailedRunnable(Audioplayer_1586622300_fb96942806 audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        @Override
        public final void run() {
            // Removes the same dialog as the success paths, then shows a long toast instead of dialog
            // 2.
            audioPlayer.removeDialog(3);
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
