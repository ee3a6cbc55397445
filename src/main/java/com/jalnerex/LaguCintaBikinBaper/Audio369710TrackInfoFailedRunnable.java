/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast; infoTask and pendingItem are
 * left as they are.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369710TrackInfoFailedRunnable implements Runnable
{
	final Audio369710 owner;

	Audio369710TrackInfoFailedRunnable(Audio369710 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
