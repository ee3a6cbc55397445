/*
 * Shows an item's details without read tags: after removing dialog 3 and calling access$4500 and
 * access$4700, it takes title and path from the item, blanks artist, album, genre and comment,
 * calls access$4300 and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369704NoTrackInfoRunnable implements Runnable {
	final Audio369704 this$0;
	final AudioItem val$item;
	
	Audio369704NoTrackInfoRunnable(Audio369704 activity, AudioItem item) {
		super();
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio369704.access$4500(this$0);
		Audio369704.access$4700(this$0);
		this$0.detailTitle = val$item.title;
		this$0.detailArtist = "";
		this$0.detailAlbum = "";
		this$0.detailGenre = "";
		this$0.detailComment = "";
		this$0.detailPath = val$item.path;
		Audio369704.access$4300(this$0);
		this$0.showingDetails = true;
		this$0.showDialog(2);
	}
}
