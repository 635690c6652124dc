package net.calsazo.quranSaudAlShuraim;

final class Audioplayer_1586622300_fb96942806$16 implements Downloader.DownloadListener {
    final Audioplayer_1586622300_fb96942806 audioPlayer;
    final AudioItem item;
    Audioplayer_1586622300_fb96942806$16(Audioplayer_1586622300_fb96942806 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onDownloadStatus(String message, int errorCode) {
        // Only error codes -3 and -1 store the message (the URL that failed) on the player; other
        // codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            audioPlayer.downloadError = message;
        }
    }

    @Override
    public final void onDownloadResult(DownloadResult dr) {
        audioPlayer.processDownload(item, dr);
    }
}
