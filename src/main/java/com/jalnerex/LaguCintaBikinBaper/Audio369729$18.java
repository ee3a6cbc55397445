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
		Audio369729.access$4500(owner);
		Audio369729.access$4700(owner);
		// Same result as a null TrackInfo, but access$4700 runs before the fields are filled here,
		// while TrackInfoHandler runs it after.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackFile = item.file;
		Audio369729.access$4300(owner);
		owner.hasTrackInfo = true;
		owner.showDialog(2);
	}
}
