/*
 * Callback that loads a TrackInfo for one audio item into the activity's track info fields. The
 * title and description always come from the audio item and never from the result.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class TrackInfoDialogCallback implements InfoCallback {
	
	final Audio369705 activity;
	final AudioItem audioItem;
	
	TrackInfoDialogCallback(Audio369705 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	// Fills the track info fields from the result and shows the track info dialog.
	@Override
	public final void onTrackInfo(final TrackInfo t) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// A null result is accepted: artist, album and year are then set to empty strings instead
		// of being read from it.
		if (t != null) {
			activity.trackInfoArtist = t.artist;
			activity.trackInfoAlbum = t.album;
			activity.trackInfoYear = t.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}
}
