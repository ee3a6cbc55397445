/*
 * Sends a stream lookup's result for the captured item to this$0.showTrackInfo; on error, the html
 * is kept in lastHtml only for result codes -3 and -1, and other codes change nothing.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369709StreamInfoListener
	implements RemoteTrackInfoTask.ResultListener {
	/* synthetic */final Audio369709 this$0;
	/* synthetic */final AudioItem fgItem;

	Audio369709StreamInfoListener(/* synthetic */Audio369709 this$0,
			/* synthetic */AudioItem fgItem) {
		this.this$0 = this$0;
		this.fgItem = fgItem;
	}

	@Override
	public final void onResult(StreamInfo trackInfo2) {
		this$0.showTrackInfo(fgItem, trackInfo2);
	}

	@Override
	public final void onError(String html, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			this$0.lastHtml = html;
		}
	}
}
