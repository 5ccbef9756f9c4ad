/*
 * Fills the player's track fields from the audio item alone and swaps the reading dialog for the
 * track info dialog. Artist, album, year and genre are set to empty strings, and the views are
 * refreshed before infoLoaded is set and the dialog is shown.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * Runnable to apply information about a track to the player dialog.
 */
final class ApplyTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity player;
    final AudioItem item;

    ApplyTrackInfoRunnable(AudioPlayerActivity player,
                           AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(AudioPlayerActivity.DIALOG_READING);
        player.clearTrackFields();
        player.resetTrackState();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackGenre = "";
        player.trackPath = item.path;
        player.refreshTrackViews();
        player.infoLoaded = true;
        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
