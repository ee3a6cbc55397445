/*
 * Callback that, once track info arrives, clears the owner's pending request, removes dialog 3,
 * fills the owner's track fields from the item and the info, and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class TrackInfoHandler implements InfoCallback {
	final Audio369729 owner;
	final AudioItem item;

	TrackInfoHandler(Audio369729 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
