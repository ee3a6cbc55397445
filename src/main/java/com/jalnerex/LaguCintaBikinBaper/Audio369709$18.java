package com.jalnerex.LaguCintaBikinBaper;

final class Audio369709$18
	implements Runnable {
	/* synthetic */final Audio369709 this$0;
	/* synthetic */final AudioItem fgItem;

	Audio369709$18(/* synthetic */Audio369709 this$0,
			/* synthetic */AudioItem fgItem) {
		this.this$0 = this$0;
		this.fgItem = fgItem;
	}

	@Override
	public final void run() {
		// Same result as a null trackInfo, but helper 4700 is called before the fields are filled,
		// not after as in $17.
		this$0.removeDialog(3);
		Audio369709.access$4500(this$0);
		Audio369709.access$4700(this$0);
		this$0.trackInfoTitle = fgItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = fgItem.description;
		Audio369709.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
