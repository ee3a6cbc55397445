/*
 * Shows an item's track info without read tags: it removes dialog 3, clears currentTask and
 * pendingItem, copies title and description from the item and blanks artist, album, year and
 * shoutcast before showing dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369709NoTrackInfoRunnable
	implements Runnable {
	/* synthetic */final Audio369709 this$0;
	/* synthetic */final AudioItem fgItem;

	Audio369709NoTrackInfoRunnable(/* synthetic */Audio369709 this$0,
			/* synthetic */AudioItem fgItem) {
		this.this$0 = this$0;
		this.fgItem = fgItem;
	}

	@Override
	public final void run() {
		// Same result as a null trackInfo.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = fgItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = fgItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
