/*
 * Shows an item's track info with no read tags: title and description come from the item, artist,
 * album, year and shoutcast are blanked, and dialog 2 is shown only after showingTrackInfo is set.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369696NoTrackInfoRunnable  implements Runnable
{
    final Audio369696 owner;
    final AudioItem item;
       
    Audio369696NoTrackInfoRunnable( Audio369696 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
       
    @Override
    public final void run()
    {   owner.removeDialog(3);
       owner.stopBlink();
       owner.startRefresh();
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
