package com.garnotia.dj_2021_jedag_jedug_offline;

/** Receives the resolved item for an audio item and passes it on to the activity.
 * Error messages with codes -3 and -1 are stored in the activity.
 */
final class Audioplayer_1607298328_bf458eb68c$16 implements PlayableResolver.ResultListener
{
	final AudioPlayerActivity this$0;
	final AudioItem audioItem;

	Audioplayer_1607298328_bf458eb68c$16( AudioPlayerActivity this$0,
		final AudioItem audioItem )
	{
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResolved(PlayableItem item)
	{
		// The resolved item is passed on together with the audio item captured when this listener
		// was built.
		this$0.applyPlayable( audioItem, item );
	}

	@Override
	public final void onError(String errMsg, int errCode)
	{
		if ( ( errCode == -3 ) || ( errCode == -1 ) )
    	{
    		this$0.failureMessage = errMsg;
    	}
	}
}
