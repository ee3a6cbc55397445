/*
 * Passes a stream lookup's result for the captured item to owner.loadTrackInfo; on error,
 * owner.lastBadHtml takes the html only for status codes -3 and -1.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369710StreamInfoListener implements RemoteTrackInfoTask.ResultListener
{
	final Audio369710 owner;
	final AudioItem audioItem;

	Audio369710StreamInfoListener(Audio369710 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(StreamInfo ti2)
	{
		owner.loadTrackInfo(audioItem, ti2);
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
