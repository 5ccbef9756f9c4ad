package com.garnotia.dj_2021_jedag_jedug_offline;

/**
 * Result listener that shows the information found
 * about an audio item in the track dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {
    /**
     * Shows looked-up track information in the track dialog.
     */
    final AudioPlayerActivity player;
    final AudioItem item;

    TrackInfoResultListener(AudioPlayerActivity player,
                            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The reading dialog is removed before fields are rebuilt and the track info dialog is shown.
        player.removeDialog(AudioPlayerActivity.DIALOG_READING);
        player.clearTrackFields();
        player.trackTitle = item.title;
        // A null result fills blanks, not nulls, so the views always get strings.
        if (result != null) {
            player.trackArtist = result.artist;
            player.trackAlbum = result.album;
            player.trackYear = result.year;
        }
        else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        // Genre is always blank, even when a result is present.
        player.trackGenre = "";
        player.trackPath = item.path;
        player.refreshTrackViews();
        // This is set only after the views are refreshed.
        player.infoLoaded = true;
        player.resetTrackState();
        player.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
