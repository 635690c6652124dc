package net.calsazo.quranSaudAlShuraim;

final class Audioplayer_1586622300_fb96942806$17 implements TrackInfoCallback {
    final Audioplayer_1586622300_fb96942806 audioPlayer;
    final AudioItem item;
    Audioplayer_1586622300_fb96942806$17(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails info) {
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
        audioPlayer.trackPath = item.path;
        audioPlayer.updateAudioListItem();
        // Set only after every field above is filled.
        audioPlayer.trackInfoReady = true;
        audioPlayer.updateTrackInfoButton();
        audioPlayer.showDialog(2);
    }
}
