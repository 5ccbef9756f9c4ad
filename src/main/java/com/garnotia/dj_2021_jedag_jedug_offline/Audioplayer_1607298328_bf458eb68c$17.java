package com.garnotia.dj_2021_jedag_jedug_offline;

/** Called with the obtained track info (may be null); fills the activity's fields and shows the track info dialog.
 */
final class Audioplayer_1607298328_bf458eb68c$17 implements TrackInfoListener
{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	Audioplayer_1607298328_bf458eb68c$17( AudioPlayerActivity this$0,
		final AudioItem audioItem )
	{
		this.this$0 = this$0;
    	this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
		// Dialog 3 is removed first, so it is gone before dialog 2 is shown below.
		this$0.removeDialog( 3 );
		this$0.clearTrackFields();

		// fill fields with information from the track info object

		this$0.trackTitle = audioItem.title;

    	if ( trackInfo != null )
    	{
    		this$0.trackTitle = trackInfo.title;
    		this$0.trackArtist = trackInfo.artist;
    		this$0.trackAlbum = trackInfo.album;
    	}
    	else
    	{
    		// With no track info, the fields are cleared so no values from an earlier item show in
    		// the dialog.
    		this$0.trackTitle = "";
    		this$0.trackArtist = "";
    		this$0.trackAlbum = "";
    	}

    	this$0.trackGenre = "";
    	this$0.trackPath = audioItem.path;

		// infoRequested is set between these two calls, and dialog 2 is shown only after every
		// field is filled.
		this$0.refreshTrackViews();
		this$0.infoLoaded = true;
		this$0.resetTrackState();

		this$0.showDialog( 2 );
    }
}
