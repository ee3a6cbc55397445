/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    private final Audio369721 audio;

    UnableToGetInfoRunnable(Audio369721 paramMainActivity) {
        audio = paramMainActivity;
    }

    public final void run()
    {
        audio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
