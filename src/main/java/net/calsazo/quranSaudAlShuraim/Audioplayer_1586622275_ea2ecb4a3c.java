/*
 * Ties the shared player screen to its own playlist manager and resources, and adds track info
 * matched by title. requestTrackInfo starts a fetch, and onItemDownloaded then reads tags from the
 * file, reports a failure or only closes dialog 3. failedDownloadUrl, cleared at the start of each
 * request, tells a failed download from a cancelled one. The info fields feed the track rows
 * through getTrackDetail and the info dialog through getTrackInfoTitle and getTrackInfoText, while
 * trackInfoShown drives the info button.
 */
package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;

/**
 * The audio section of Ya-Sin, Ar-Rahman and Al-Mulk, with track info: a long press on a track
 * fetches it (ItemDownloadListener hears the download, TrackInfoLoadedCallback shows the tags
 * read, ShowTrackInfoRunnable the track's own fields, UnableToGetTrackInfoRunnable the failure).
 */
public class Audioplayer_1586622275_ea2ecb4a3c extends AudioPlayerActivity {
    /** The URL whose download failed, for the request running; null while none failed. */
    String failedDownloadUrl;
    /**
     * Describes the track whose title equals infoTitle; getTrackDetail matches rows against it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Decides whether refreshTrackInfoView shows the info button; clearTrackInfoRequest resets it
     * to false.
     */
    boolean trackInfoShown;

    public Audioplayer_1586622275_ea2ecb4a3c() {
        super(Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.class, Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.getActionPrefix(),
                R.string.Audioplayer_1586622275_ea2ecb4a3c_activity_title, 4,
                R.array.Audioplayer_1586622275_ea2ecb4a3c_files, R.array.Audioplayer_1586622275_ea2ecb4a3c_titles,
                R.array.Audioplayer_1586622275_ea2ecb4a3c_descriptions, R.array.Audioplayer_1586622275_ea2ecb4a3c_track_types);
    }

    @Override
    protected Intent createLoadIntent(String filename) { return Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.createLoadIntent(this, filename); }

    @Override
    protected void setManagerPlaylist(Playlist playlist) { Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.setCurrentPlaylist(playlist); }

    @Override
    protected Playlist getManagerPlaylist() { return Audioplayer_1586622275_ea2ecb4a3c_PlaylistManager.getCurrentPlaylist(); }

    @Override
    protected boolean requestTrackInfo(AudioItem item) {
        // Cleared so that a failure from an earlier request is not reported for this one.
        failedDownloadUrl = null;
        fetchTrackInfo(item, new ItemDownloadListener(this, item), new ShowTrackInfoRunnable(this, item));
        return true;
    }

    /** The download is over: its tags, or the failure recorded; a cancelled one only closes dialog 3. */
    void onItemDownloaded(AudioItem item, DownloadResult result) {
        // A file in the result means the download worked; without one, a recorded URL marks a
        // failure.
        if (result.file != null) {
            readTrackInfo(result, new TrackInfoLoadedCallback(this, item), new ShowTrackInfoRunnable(this, item));
        } else if (failedDownloadUrl != null) {
            new UnableToGetTrackInfoRunnable(this).run();
        } else {
            removeDialog(3);
        }
    }

    /** The request is answered: its download is done, and the info shown before no longer stands. */
    void clearTrackInfoRequest() {
        // Drops the base class's downloader along with the shown flag, so the next
        // refreshTrackInfoView passes false.
        downloader = null;
        trackInfoShown = false;
    }

    void refreshTrackInfoView() { showTrackInfoButton(trackInfoShown); }

    /** The row of the track the info is about shows its tags. */
    void applyTrackInfo() { refreshTracks(); }

    @Override
    protected String getTrackDetail(AudioItem item) {
        // A row matches by title. When infoTitle equals the row's title, the row gets artist,
        // album and year joined; every other row, and a row with a null title, gets null.
        return item.title != null && item.title.equals(infoTitle) ? join(infoArtist, infoAlbum, infoYear) : null;
    }

    @Override
    protected String getTrackInfoTitle() { return infoTitle; }

    @Override
    protected String getTrackInfoText() {
        // Fills the summary string's slots in the order description, artist, album, year, comment.
        return getString(R.string.track_info_summary, infoDescription, infoArtist, infoAlbum, infoYear, infoComment);
    }
}
