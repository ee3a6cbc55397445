/*
 * Opens Audio369724's track-info dialog for an AudioItem without lookup data: dialog id 3 is
 * removed, pendingTask and pendingItem are cleared, and the remaining fields are emptied before
 * showingTrackInfo is set and dialog id 2 opens.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369724NoTrackInfoRunnable implements Runnable
{
	final Audio369724 this$0;
	final AudioItem val$item;
	
	Audio369724NoTrackInfoRunnable(Audio369724 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		// Only the title and description carry over.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
