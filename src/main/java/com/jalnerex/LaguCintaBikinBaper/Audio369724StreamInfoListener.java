/*
 * Routes lookup outcomes for one AudioItem to Audio369724: results go to loadTrackInfo, and only
 * error codes -3 and -1 store their text in lastHtml.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369724StreamInfoListener implements RemoteTrackInfoTask.ResultListener
{
	final Audio369724 this$0;
	final AudioItem val$item;
	
	Audio369724StreamInfoListener(Audio369724 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$item = item;
	}
	
	@Override
	public final void onResult(StreamInfo s)
	{
		this$0.loadTrackInfo(val$item, s);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
			this$0.lastHtml = s;
	}
}
