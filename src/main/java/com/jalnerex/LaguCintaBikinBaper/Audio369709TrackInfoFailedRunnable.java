/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; unlike the success paths, it
 * leaves currentTask and pendingItem as they are.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369709TrackInfoFailedRunnable
	implements Runnable {
	/* synthetic */final Audio369709 this$0;

	Audio369709TrackInfoFailedRunnable(/* synthetic */Audio369709 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
