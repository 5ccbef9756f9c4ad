package com.garnotia.dj_2021_jedag_jedug_offline;

import android.widget.Toast;

/** Reports that the track info could not be obtained.
 */
final class Audioplayer_1607298328_bf458eb68c$19 implements Runnable
{
	final AudioPlayerActivity this$0;

	Audioplayer_1607298328_bf458eb68c$19( AudioPlayerActivity this$0 )
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
    {
		// Dialog 3 is removed before the toast, as in the other track-info callbacks.
		this$0.removeDialog( 3 );
		Toast.makeText( this$0, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG ).show();
    }
}
