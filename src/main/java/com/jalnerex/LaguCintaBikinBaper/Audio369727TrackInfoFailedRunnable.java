/*
 * Removes Audio369727's dialog id 3 and shows a long toast (duration 1) saying track info is
 * unavailable; no track field changes.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369727TrackInfoFailedRunnable
        implements Runnable {

        final Audio369727 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio369727TrackInfoFailedRunnable(Audio369727 audio369727) {
        this$0 = audio369727;
    }
}
