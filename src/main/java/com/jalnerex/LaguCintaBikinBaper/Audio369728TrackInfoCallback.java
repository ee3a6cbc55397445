/*
 * Applies a finished lookup to Audio369728: dialog id 3 is removed and metadataTask and
 * pendingItem are cleared. The track fields are then set from item2 and info, with empty artist,
 * album and year when info is null, before dialog id 2 opens.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369728TrackInfoCallback implements InfoCallback {
	final Audio369728 outer;
	final AudioItem item2;

	Audio369728TrackInfoCallback(final Audio369728 audio, final AudioItem audioItem) {
		outer = audio;
		item2 = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item2.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = item2.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
