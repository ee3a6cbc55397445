/*
 * Runnable that removes dialog 3 from the owner and shows a toast saying the track info could not
 * be fetched.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	final Audio369729 owner;

	TrackInfoError(Audio369729 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
