/*
 * Shows an item's track info without read tags: it removes dialog 3, clears infoTask and
 * pendingItem, calls stopTitleBlink, takes title and description from the item and blanks the
 * other four fields before dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369710NoTrackInfoRunnable implements Runnable
{
	final Audio369710 owner;
	final AudioItem audioItem;

	Audio369710NoTrackInfoRunnable(Audio369710 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.stopTitleBlink();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
