/*
 * Fills Audio369698's track-info fields from the tags read for the captured item and shows dialog
 * 2. Title and description always come from the item; artist, album and year come from the
 * TrackInfo, or are blanked when it is null, and shoutcast is always blank.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369698TrackInfoCallback  implements TrackInfoCallback
{
    final Audio369698 owner;
    final AudioItem item;
    
    Audio369698TrackInfoCallback( Audio369698 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackInfo)
    {   owner.removeDialog(3);
       Audio369698.stopTitleBlink(owner);
       owner.trackInfoTitle = item.title;
       if (trackInfo != null)
       {   owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
       }
       else
       {   owner.trackInfoArtist = "";
           owner.trackInfoAlbum = "";
           owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       // The views are updated only once all six fields hold this item's values.
       Audio369698.updateTrackInfoViews(owner);
       owner.showingTrackInfo = true;
       Audio369698.startRefreshAnimation(owner);
       owner.showDialog(2);
    }
}
