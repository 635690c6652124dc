package net.calsazo.quranSaudAlShuraim;

import android.widget.Toast;

final class Audioplayer_1586622300_fb96942806$19 implements Runnable {
    final Audioplayer_1586622300_fb96942806 audioPlayer;
    Audioplayer_1586622300_fb96942806$19(Audioplayer_1586622300_fb96942806 audioPlayer) {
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
