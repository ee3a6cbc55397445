/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info toast for a long duration,
 * 1 being Toast.LENGTH_LONG.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369708TrackInfoFailedRunnable
    implements Runnable
{

    Audio369708TrackInfoFailedRunnable(Audio369708 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio369708 audio;
}
