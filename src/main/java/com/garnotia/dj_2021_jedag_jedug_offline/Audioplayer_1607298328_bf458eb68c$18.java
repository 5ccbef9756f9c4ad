package com.garnotia.dj_2021_jedag_jedug_offline;

/** Shows the track info dialog for an audio item with empty track details.
 */
final class Audioplayer_1607298328_bf458eb68c$18 implements Runnable
{
	final Audioplayer_1607298328_bf458eb68c this$0;
	final AudioItem audioItem;

	Audioplayer_1607298328_bf458eb68c$18( Audioplayer_1607298328_bf458eb68c this$0,
		final AudioItem audioItem )
	{
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
    {
        // Same steps as the track-info callback, but access$5500 runs before the fields are filled
        // rather than after.
        this$0.removeDialog( 3 );
        Audioplayer_1607298328_bf458eb68c.access$5300( this$0 );
        Audioplayer_1607298328_bf458eb68c.access$5500( this$0 );

        this$0.itemTitle = audioItem.title;

        // All track fields are cleared so nothing from an earlier item is shown.
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";

        this$0.trackComment = "";
        this$0.itemLink = audioItem.link;

		Audioplayer_1607298328_bf458eb68c.access$5100( this$0 );
		this$0.infoRequested = true;

        this$0.showDialog( 2 );
    }
}
