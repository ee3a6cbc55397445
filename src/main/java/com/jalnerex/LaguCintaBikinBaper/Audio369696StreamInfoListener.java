/*
 * Passes a stream lookup's result for the captured item to owner.onTrackInfoLoaded; on error, the
 * returned html is kept in owner.lastHtml only for codes -3 and -1, and any other code drops it.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369696StreamInfoListener  implements RemoteTrackInfoTask.ResultListener
{
    final Audio369696 owner;
    final AudioItem item;
    
    Audio369696StreamInfoListener( Audio369696 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
    
    @Override
    public final void onResult( StreamInfo trackInfo2)
    { owner.onTrackInfoLoaded( item, trackInfo2);
       return;
    }
    
    @Override
    public final void onError( String badHtml, int errorResId)
    { if ((errorResId == -3) || (errorResId == -1))
       {   owner.lastHtml = badHtml;
       }
       return;
    }
}
