package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class MissingTrackInfoRunnable
    implements Runnable
{
    final Audio369733 this$0;

    MissingTrackInfoRunnable(Audio369733 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // removeDialog drops dialog 3 so that it is created afresh the next time it is shown.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
