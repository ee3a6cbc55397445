package com.jalnerex.LaguCintaBikinBaper;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Audio369733$17 implements InfoCallback
{
    final Audio369733 this$0;
    final AudioItem item;

    Audio369733$17(Audio369733 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2, the track info dialog, is shown.
        this$0.removeDialog(3);
        Audio369733.access$4500(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings rather than null, so a failed lookup still shows the dialog with blank
            // fields.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio369733.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio369733.access$4700(this$0);
        this$0.showDialog(2);
    }
}
