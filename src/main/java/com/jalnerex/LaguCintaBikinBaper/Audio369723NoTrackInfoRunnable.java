/*
 * Shows Audio369723's track-info dialog for an AudioItem that has no lookup data: dialog id 3 is
 * removed, clearTrackInfo and hideRefreshAction run, and only title and description come from the
 * item.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369723NoTrackInfoRunnable
        implements Runnable
{
    final Audio369723 owner;
    final AudioItem item;

    Audio369723NoTrackInfoRunnable(Audio369723 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.hideRefreshAction();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The view update runs after every field write and before dialog id 2 opens, so it works
        // on the item's values.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
