/*
 * Removes Audio369723's dialog id 3 and shows a toast with unable_to_get_track_info; the duration
 * argument 1 is Toast.LENGTH_LONG.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369723TrackInfoFailedRunnable
        implements Runnable
{
    final Audio369723 owner;

    Audio369723TrackInfoFailedRunnable(Audio369723 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
