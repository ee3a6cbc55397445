/*
 * Shows the tags read for the captured item: it removes dialog 3, clears currentTask and
 * pendingItem, then fills the track-info fields, leaving artist, album and year empty when the
 * TrackInfo is null, and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369709TrackInfoCallback
	implements InfoCallback {
	/* synthetic */final Audio369709 this$0;
	/* synthetic */final AudioItem fgItem;

	Audio369709TrackInfoCallback(/* synthetic */Audio369709 this$0,
			/* synthetic */AudioItem fgItem) {
		this.this$0 = this$0;
		this.fgItem = fgItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		// These are cleared on a null result as well as on success.
		this$0.currentTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = fgItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = fgItem.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
