package net.calsazo.quranSaudAlShuraim;

import android.content.Intent;

/**
 * The audio section of Al-Kahf and Maryam, with track info: a long press on a track fetches it
 * ($16 hears the download, $17 shows the tags read, $18 the track's own fields, $19 the failure).
 * This class must have no anonymous classes: their names would clash with $16..$19.
 */
public class Audioplayer_1586622300_fb96942806 extends AudioPlayerActivity {
    /** The URL whose download failed, for the request running; null while none failed. */
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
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
        downloadError = null;
        fetchTrackInfo(item, new Audioplayer_1586622300_fb96942806$16(this, item), new Audioplayer_1586622300_fb96942806$18(this, item));
        return true;
    }

    /** The download is over: its tags, or the failure $16 recorded; a cancelled one only closes dialog 3. */
    void processDownload(AudioItem item, DownloadResult dr) {
        if (dr.file != null) {
            readTrackInfo(dr, new Audioplayer_1586622300_fb96942806$17(this, item), new Audioplayer_1586622300_fb96942806$18(this, item));
        } else if (downloadError != null) {
            new Audioplayer_1586622300_fb96942806$19(this).run();
        } else {
            removeDialog(3);
        }
    }

    void clearTrackInfo() {
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackPath = null;
        trackInfoReady = false;
    }

    /** The row of the track the info is about shows its tags. */
    void updateAudioListItem() { refreshTracks(); }

    void updateTrackInfoButton() { showTrackInfoButton(trackInfoReady); }

    @Override
    protected String getTrackDetail(AudioItem item) {
        return item.path != null && item.path.equals(trackPath) ? join(trackArtist, trackAlbum, trackGenre) : null;
    }

    @Override
    protected String getTrackInfoTitle() { return trackTitle; }

    @Override
    protected String getTrackInfoText() {
        return getString(R.string.track_info_details, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }
}
