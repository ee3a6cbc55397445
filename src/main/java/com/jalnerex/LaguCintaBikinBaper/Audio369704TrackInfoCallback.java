/*
 * Fills the details fields for the captured item from read tags and shows dialog 2. Title and path
 * come from the item; artist, album and genre come from the TrackInfo, or are empty strings when
 * it is null; and comment is always blank.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369704TrackInfoCallback implements InfoCallback {
	final Audio369704 this$0;
	final AudioItem val$item;
	
	Audio369704TrackInfoCallback(Audio369704 activity, AudioItem item) {
		super();
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio369704.access$4500(this$0);
		this$0.detailTitle = val$item.title;
		
		if (info != null) {
			this$0.detailArtist = info.artist;
			this$0.detailAlbum = info.album;
			this$0.detailGenre = info.genre;
		} else {
			this$0.detailArtist = "";
			this$0.detailAlbum = "";
			this$0.detailGenre = "";
		}
		
		this$0.detailComment = "";
		this$0.detailPath = val$item.path;
		Audio369704.access$4300(this$0);
		this$0.showingDetails = true;
		Audio369704.access$4700(this$0);
		this$0.showDialog(2);
	}
}
