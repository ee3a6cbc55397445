/*
 * Shows an item's track info without read tags: it removes dialog 3, clears pendingLoadTask and
 * trackInfoItem, copies title and description from the item, blanks artist, album, year and
 * shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369711NoTrackInfoRunnable implements Runnable {
    final Audio369711 owner;
    final AudioItem item;

    Audio369711NoTrackInfoRunnable (Audio369711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog (3);
        owner.pendingLoadTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;

        owner.showDialog (2);

    }
}
