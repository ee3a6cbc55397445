/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; 1 is the duration, the value of
 * Toast.LENGTH_LONG.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369704TrackInfoFailedRunnable implements Runnable {
	final Audio369704 this$0;
	
	Audio369704TrackInfoFailedRunnable(Audio369704 activity) {
		super();
		this$0 = activity;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
}
