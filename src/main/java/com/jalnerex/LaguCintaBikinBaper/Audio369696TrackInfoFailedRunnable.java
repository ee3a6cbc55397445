/*
 * Ends a failed track-info lookup: it removes dialog 3 on the owner and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

final class Audio369696TrackInfoFailedRunnable  implements Runnable
{
    final Audio369696 owner;
    
    Audio369696TrackInfoFailedRunnable(Audio369696 owner)
    {   this.owner = owner;
    }
    
    @Override
    public final void run()
    {   owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
