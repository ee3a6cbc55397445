/*
 * Removes Audio369732's dialog id 3 and shows a long toast saying track info could not be got; its
 * track fields are left alone.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369732TrackInfoFailedRunnable implements Runnable {
	final Audio369732 activity;

	Audio369732TrackInfoFailedRunnable(Audio369732 audio369732) {
		this.activity = audio369732;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
