/*
 * Fills the owner's track-info fields from the tags read for the captured item and shows dialog 2.
 * Title and description always come from the item, shoutcast is always blank, and a null
 * TrackInfo, which AssetMetadataTask delivers when reading fails, leaves artist, album and year as
 * empty strings.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369696TrackInfoCallback  implements InfoCallback
{
    final Audio369696 owner;
    final AudioItem item;
    
    Audio369696TrackInfoCallback( Audio369696 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackInfo)
    {   owner.removeDialog(3);
       owner.stopBlink();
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
       owner.showingTrackInfo = true;
       owner.startRefresh();
       owner.showDialog(2);
    }
}
