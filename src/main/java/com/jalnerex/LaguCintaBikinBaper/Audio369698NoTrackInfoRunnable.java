/*
 * Shows an item's track info with no read tags: title and description come from the item, the
 * other four fields are blanked, and Audio369698's static helpers update the views before
 * showingTrackInfo is set and dialog 2 is shown.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369698NoTrackInfoRunnable  implements Runnable
{
    final Audio369698 owner;
    final AudioItem item;
       
    Audio369698NoTrackInfoRunnable( Audio369698 owner,  AudioItem item)
    { this.owner = owner;
       this.item = item;
    }
       
    @Override
    public final void run()
    {   owner.removeDialog(3);
       Audio369698.stopTitleBlink(owner);
       Audio369698.startRefreshAnimation(owner);
       owner.trackInfoTitle = item.title;
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       Audio369698.updateTrackInfoViews(owner);
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
