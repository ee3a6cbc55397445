/*
 * Ends a failed track-info lookup on the owner with a toast of the unable_to_get_track_info text.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369702TrackInfoFailedRunnable implements Runnable {
    final Audio369702 owner;

    Audio369702TrackInfoFailedRunnable(final Audio369702 this0) {
        this.owner = this0;
    }

    @Override
    public final void run() {
        // Dismiss the loading dialog and show an error
        owner.removeDialog(3);
        // 1 is the toast duration, the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();

    }
}
