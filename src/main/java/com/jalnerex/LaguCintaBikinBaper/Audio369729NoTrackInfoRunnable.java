/*
 * Runnable that clears the owner's pending track-info request, removes dialog 3 and shows dialog 2
 * with only the item's title and description, leaving artist, album, year and shoutcast blank.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class TrackInfoFallback implements Runnable {
	final Audio369729 owner;
	final AudioItem item;

	TrackInfoFallback(Audio369729 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		// Same result as a null TrackInfo.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
