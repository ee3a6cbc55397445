package com.jalnerex.LaguCintaBikinBaper;

final class Audio369709$16
	implements OnlineMetadataTask.LoadCallback {
	/* synthetic */final Audio369709 this$0;
	/* synthetic */final AudioItem fgItem;

	Audio369709$16(/* synthetic */Audio369709 this$0,
			/* synthetic */AudioItem fgItem) {
		this.this$0 = this$0;
		this.fgItem = fgItem;
	}

	@Override
	public final void onSuccess(TrackInfo2 trackInfo2) {
		Audio369709.access$2900(this$0, fgItem, trackInfo2);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only result codes -3 and -1 store the HTML; any other error code is ignored without
		// notice.
		if (resultCode == -3 || resultCode == -1) {
			this$0.lastHtml = html;
		}
	}
}
