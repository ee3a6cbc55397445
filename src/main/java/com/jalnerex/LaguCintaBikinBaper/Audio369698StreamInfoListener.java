/*
 * Hands an online lookup's TrackInfo2 for the captured item to Audio369698.showTrackInfo; on
 * error, the html is stored in owner.lastBadHtml only for codes -3 and -1, and any other code is
 * ignored.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369698StreamInfoListener  implements OnlineMetadataTask.LoadCallback
{
    final Audio369698 owner;
    final AudioItem item;
    
    Audio369698StreamInfoListener( Audio369698 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
    
    @Override
    public final void onLoaded( TrackInfo2 trackInfo2)
    { Audio369698.showTrackInfo( owner,  item, trackInfo2);
       return;
    }
    
    @Override
    public final void onError( String badHtml, int errorResId)
    { if ((errorResId == -3) || (errorResId == -1))
       {   owner.lastBadHtml = badHtml;
       }
       return;
    }
}
