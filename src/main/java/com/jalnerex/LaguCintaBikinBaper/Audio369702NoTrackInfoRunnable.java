/*
 * Shows an item's track info with no read tags: after removing dialog 3 and calling resetTrackInfo
 * and prepareTrackInfoDialog, it copies title and description from the item, blanks artist, album,
 * year and shoutcast, refreshes the views and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369702NoTrackInfoRunnable implements Runnable {
    final Audio369702 owner;
    final AudioItem item;

    Audio369702NoTrackInfoRunnable(final Audio369702 this0, final AudioItem audioItem) {
        this.owner = this0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
