package com.jalnerex.LaguCintaBikinBaper;

final class Audio369710$16 implements OnlineMetadataTask.LoadCallback
{
	final Audio369710 owner;
	final AudioItem audioItem;

	Audio369710$16(Audio369710 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 ti2)
	{
		Audio369710.loadTrackInfo(owner, audioItem, ti2);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
