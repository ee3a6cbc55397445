/*
 * Shows the tags read for the captured item: it removes dialog 3, clears infoTask and pendingItem,
 * fills the track-info fields with empty artist, album and year when the TrackInfo is null, calls
 * stopTitleBlink and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369710TrackInfoCallback implements InfoCallback
{
	final Audio369710 owner;
	final AudioItem audioItem;

	Audio369710TrackInfoCallback(Audio369710 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.stopTitleBlink();
		owner.showDialog(2);
	}
}
