/*
 * Listener for a remote track-info request: a result goes to the owner's showTrackInfo together
 * with the item, and only errors with code -3 or -1 keep their message, in lastMetadataHtml.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class TrackResultListener implements RemoteTrackInfoTask.ResultListener {
	final Audio369729 owner;
	final AudioItem item;

	TrackResultListener(Audio369729 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		if ((code == -3) || (code == -1))
			owner.lastMetadataHtml = message;
	}
}
