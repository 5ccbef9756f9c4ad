package com.garnotia.dj_2021_jedag_jedug_offline;

/** Shows the track info dialog for an audio item with empty track details.
 */
final class Audioplayer_1607298328_bf458eb68c$18 implements Runnable
{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	Audioplayer_1607298328_bf458eb68c$18( AudioPlayerActivity this$0,
		final AudioItem audioItem )
	{
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
    {
        // Same steps as the track-info callback, but resetTrackState runs before the fields are filled
        // rather than after.
        this$0.removeDialog( 3 );
        this$0.clearTrackFields();
        this$0.resetTrackState();

        this$0.trackTitle = audioItem.title;

        // All track fields are cleared so nothing from an earlier item is shown.
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";

        this$0.trackGenre = "";
        this$0.trackPath = audioItem.path;

		this$0.refreshTrackViews();
		this$0.infoLoaded = true;

        this$0.showDialog( 2 );
    }
}
