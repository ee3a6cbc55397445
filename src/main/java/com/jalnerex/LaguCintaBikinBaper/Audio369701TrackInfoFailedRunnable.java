/*
 * Ends a failed track-info lookup: it removes dialog 3 on the activity and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369701TrackInfoFailedRunnable implements Runnable {

    final Audio369701 audio;

    Audio369701TrackInfoFailedRunnable(Audio369701 audio) {
        this.audio = audio;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
