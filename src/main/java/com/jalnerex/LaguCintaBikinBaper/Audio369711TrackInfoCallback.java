/*
 * Fills Audio369711's track-info fields once a lookup for one AudioItem finishes, then removes
 * dialog id 3 and opens dialog id 2. The owner's pendingLoadTask and trackInfoItem are cleared
 * first. Title and description always come from the item, while a null TrackInfo leaves artist,
 * album and year as empty strings.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369711TrackInfoCallback implements InfoCallback {
    final Audio369711 owner;
    final AudioItem item;

    Audio369711TrackInfoCallback (Audio369711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        owner.removeDialog (3);
        owner.pendingLoadTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;

        owner.showDialog (2);
    }
}
