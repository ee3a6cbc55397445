/*
 * Removes Audio369728's dialog id 3 and shows a long toast saying track info could not be got.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369728TrackInfoFailedRunnable implements Runnable {
	final Audio369728 outer;

	Audio369728TrackInfoFailedRunnable(final Audio369728 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
