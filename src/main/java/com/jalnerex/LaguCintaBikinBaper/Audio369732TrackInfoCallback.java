/*
 * Applies a finished lookup to Audio369732: dialog id 3 is removed and stopBlinking runs, then the
 * track fields come from the item and the TrackInfo. The scroll offset resets to 0, and
 * startRefreshAnimation runs just before dialog id 2 opens.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369732TrackInfoCallback implements InfoCallback {
	final Audio369732 activity;

	Audio369732TrackInfoCallback(Audio369732 audio369732, AudioItem audioItem) {
		activity = audio369732;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo shoutcast) {
		activity.removeDialog(3);
		activity.stopBlinking();

		activity.trackTitle = item.title;
		if (shoutcast != null) {
			activity.trackArtist = shoutcast.artist;
			activity.trackAlbum = shoutcast.album;
			activity.trackYear = shoutcast.year;
		}
		else {
			// A null shoutcast argument gives empty artist, album and year.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.startRefreshAnimation();
		activity.showDialog(2);
	}

	final AudioItem item;
}
