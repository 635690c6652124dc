package net.calsazo.quranSaudAlShuraim;

final class Audioplayer_1586622300_fb96942806$18 implements Runnable {
    final Audioplayer_1586622300_fb96942806 audioPlayer;
    final AudioItem item;
    Audioplayer_1586622300_fb96942806$18(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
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
        audioPlayer.trackPath = item.path;
        audioPlayer.updateAudioListItem();
        audioPlayer.trackInfoReady = true;
        audioPlayer.updateTrackInfoButton();
        audioPlayer.showDialog(2);
    }
}
