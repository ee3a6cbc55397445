package com.jalnerex.LaguCintaBikinBaper;

final class Audio369711$17 implements InfoCallback {
    final Audio369711 owner;
    final AudioItem item;

    Audio369711$17 (Audio369711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo (TrackInfo info) {
        // The progress dialog is closed before the info dialog opens. A null info clears the
        // artist, album and year so that stale values from an earlier track are not shown.
        owner.removeDialog (3);
        owner.unblockWakeLock ();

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

        // The fields are filled in before updateUI and showDialog, so the dialog reads the new
        // values.
        owner.updateUI ();

        owner.showingTrackInfo = true;

        owner.lockWakeLock ();
        owner.showDialog (2);
    }
}
