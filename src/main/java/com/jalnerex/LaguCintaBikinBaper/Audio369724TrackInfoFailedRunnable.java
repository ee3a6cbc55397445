/*
 * Removes Audio369724's dialog id 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying track info is unavailable.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369724TrackInfoFailedRunnable implements Runnable
{
	final Audio369724 this$0;
	
	Audio369724TrackInfoFailedRunnable(Audio369724 audio)
	{
		super();
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
