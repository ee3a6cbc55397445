/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast, since duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio369731 audio;

    UnableToGetTrackInfoRunnable(Audio369731 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
