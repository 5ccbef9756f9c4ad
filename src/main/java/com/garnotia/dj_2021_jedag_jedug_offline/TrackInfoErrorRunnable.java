package com.garnotia.dj_2021_jedag_jedug_offline;

import android.widget.Toast;

/**
 * Runnable to show a message telling that information
 * about a track could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Reports that track information could not be read.
     */
    final AudioPlayerActivity player;

    TrackInfoErrorRunnable(AudioPlayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // This must run on a thread with a Looper, such as the UI thread, because Toast.makeText
        // needs one.
        player.removeDialog(AudioPlayerActivity.DIALOG_READING);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
