/*
 * Closes dialog 3 of Audio369705 and shows a long toast saying the track info could not be read.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio369705 activity;
	
	TrackInfoFailedRunnable(Audio369705 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
