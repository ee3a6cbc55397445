package com.jalnerex.LaguCintaBikinBaper;

final class TrackInfoHandler implements TrackInfoCallback {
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
		// Dialog 3 is taken away before dialog 2 is shown.
		owner.removeDialog(3);
		Audio369729.access$4500(owner);
		owner.trackTitle = item.title;
		// Without track info, artist, album and genre become empty strings rather than null, so no
		// old values from the previous track remain.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackFile = item.file;
		Audio369729.access$4300(owner);
		owner.hasTrackInfo = true;
		Audio369729.access$4700(owner);
		owner.showDialog(2);
	}
}
