/*
 * Shows Audio369732's track-info dialog for an item with no lookup data. stopBlinking and
 * startRefreshAnimation run right after dialog id 3 is removed. Title and description then come
 * from the item, the other fields are emptied, and the scroll offset is reset to 0.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369732NoTrackInfoRunnable implements Runnable {
	final Audio369732 activity;

	Audio369732NoTrackInfoRunnable(Audio369732 audio369732, AudioItem audioItem) {
		activity = audio369732;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.startRefreshAnimation();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}

	final AudioItem item;
}
