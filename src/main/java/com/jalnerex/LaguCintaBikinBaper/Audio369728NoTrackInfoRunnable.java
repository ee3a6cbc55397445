/*
 * Shows Audio369728's track-info dialog without lookup data: dialog id 3 is removed, metadataTask
 * and pendingItem are cleared, and title and description are taken from item2 while the other
 * fields are emptied before dialog id 2 opens.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369728NoTrackInfoRunnable implements Runnable {
	final Audio369728 outer;
	final AudioItem item2;

	Audio369728NoTrackInfoRunnable(final Audio369728 audio, final AudioItem audioItem) {
		outer = audio;
		item2 = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item2.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item2.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
