package com.jalnerex.LaguCintaBikinBaper;

final class Audio369711$18 implements Runnable {
    final Audio369711 owner;
    final AudioItem item;

    Audio369711$18 (Audio369711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        owner.removeDialog (3);
        owner.unblockWakeLock ();

        // The wake lock is released and taken again, so it is held while dialog 2 is shown.
        owner.lockWakeLock ();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateUI ();

        owner.showingTrackInfo = true;

        owner.showDialog (2);

    }
}
