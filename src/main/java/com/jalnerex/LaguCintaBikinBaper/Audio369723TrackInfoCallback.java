/*
 * Applies a finished lookup for one AudioItem to Audio369723: dialog id 3 is removed and
 * clearTrackInfo runs, then title and description come from the item and artist, album and year
 * come from the TrackInfo.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369723TrackInfoCallback
        implements InfoCallback
{
    final Audio369723 owner;
    final AudioItem item;

    Audio369723TrackInfoCallback(Audio369723 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null TrackInfo still leads to dialog id 2, with these three fields set to empty
            // strings.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // hideRefreshAction and showDialog come last, after updateTrackInfoViews has run on the
        // new values.
        this.owner.hideRefreshAction();
        this.owner.showDialog(2);
    }
}
