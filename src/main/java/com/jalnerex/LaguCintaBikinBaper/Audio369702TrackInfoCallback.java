/*
 * Shows the tags read for the captured item: resetTrackInfo runs first, then the fields are filled
 * and the views refreshed, and prepareTrackInfoDialog is called just before dialog 2 is shown.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369702TrackInfoCallback implements TrackInfoCallback {
    final Audio369702 owner;
    final AudioItem item;

    Audio369702TrackInfoCallback(final Audio369702 this0, final AudioItem audioItem) {
        this.owner = this0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {

        owner.removeDialog(3);
        owner.resetTrackInfo();

        // put in the base fields
        owner.trackInfoTitle = item.title;
        if (info != null) {
            // now populate any additional available info
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // A null TrackInfo leaves artist, album and year as empty strings rather than null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

    }
}
