/*
 * Removes Audio369711's dialog id 3 and shows a long toast saying track info could not be got; the
 * stored track-info fields are left as they were.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369711TrackInfoFailedRunnable implements Runnable {
    final Audio369711 owner;

    Audio369711TrackInfoFailedRunnable (Audio369711 owner) {
        this.owner = owner;
    }

    @Override
    public final void run () {
        owner.removeDialog (3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
