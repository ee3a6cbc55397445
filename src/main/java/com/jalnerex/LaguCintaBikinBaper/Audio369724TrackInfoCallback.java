/*
 * On a finished lookup, removes Audio369724's dialog id 3 and clears its pending task and item. It
 * then fills the track-info fields from the item and the TrackInfo before setting showingTrackInfo
 * and opening dialog id 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369724TrackInfoCallback implements InfoCallback
{
	final Audio369724 this$0;
	final AudioItem val$item;
	
	Audio369724TrackInfoCallback(Audio369724 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			// A null TrackInfo leaves artist, album and year as empty strings, and the dialog
			// still opens.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
