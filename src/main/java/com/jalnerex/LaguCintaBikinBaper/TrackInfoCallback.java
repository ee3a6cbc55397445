/*
 * Fills the owner's track-info fields from the ID3 tags and the item's own title and description,
 * then calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

/**
 * Callback invoked with track ID3 information
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio369703 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio369703 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * displays track information
     *
     * @param info
     *            the tags to display (if any)
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.removeTrackInfoDownloader();
        this.owner.trackInfoTitle = this.item.title;
        // Null info blanks artist, album and year, so no values from an earlier track remain.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this callback carries only ID3 tags.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.invalidateOptionsMenu();
        this.owner.showDialog(2);
    }
}
