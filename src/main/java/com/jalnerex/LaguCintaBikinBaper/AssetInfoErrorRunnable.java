/*
 * Fills the owning screen's track-info fields from the item alone, with empty artist, album, year
 * and shoutcast text, clears the pending task and item, then closes dialog 3 and opens dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

// Shows the track info dialog with only the item's own title and description.
final class AssetInfoErrorRunnable
    implements Runnable
{
    final Audio369733 this$0;
    final AudioItem item;

    AssetInfoErrorRunnable(Audio369733 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The scroll offset resets to 0 so the dialog opens at the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
