package com.jalnerex.LaguCintaBikinBaper;

/**
 * Shows the track information without any tags
 */
final class Audio369703$18 implements Runnable {
    final Audio369703 owner;
    final AudioItem item;

    Audio369703$18(final Audio369703 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The options menu is refreshed here before showingTrackInfo is set, unlike the
        // tag-reading callback, which sets the flag first.
        this.owner.removeDialog(3);
        this.owner.removeTrackInfoDownloader();
        this.owner.refreshOptionsMenu();

        // Fill out the Track Info display and present it
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
