/*
 * Fills the activity's track info fields from the audio item's own title and description alone,
 * leaving artist, album, year and shoutcast empty. It then stops the refresh animation and
 * replaces dialog 3 with dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class FallbackTrackInfoRunnable implements Runnable {
	
	final Audio369705 activity;
	final AudioItem audioItem;
	
	FallbackTrackInfoRunnable(Audio369705 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Called only after all six fields are assigned, so the refresh picks up the blanked tags.
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
