/*
 * Runnable that shows an item's track info without tags on an Audio369703 owner. It drops dialog 3
 * and the track info downloader, invalidates the options menu, then shows dialog 2 with only the
 * title and description.
 */
package com.jalnerex.LaguCintaBikinBaper;

/**
 * Shows the track information without any tags
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio369703 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio369703 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.removeTrackInfoDownloader();
        this.owner.invalidateOptionsMenu();

        // Fill out the Track Info display and present it
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs only after all six fields are set, so the dialog is prepared with the blanked tags.
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
