/*
 * Copies the item's title and description plus the lookup's artist, album and year into the owning
 * screen's track-info fields, clears the pending task and item, resets scrolling, then closes
 * dialog 3 and opens dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class TrackMetadataCallback implements InfoCallback
{
    final Audio369733 this$0;
    final AudioItem item;

    TrackMetadataCallback(Audio369733 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
