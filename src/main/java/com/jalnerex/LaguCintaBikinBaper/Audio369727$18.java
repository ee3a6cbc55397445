package com.jalnerex.LaguCintaBikinBaper;

final class Audio369727$18
        implements Runnable {

        final Audio369727 this$0;

        final AudioItem val$selItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The view is refreshed before the fields are filled, unlike the track-info path, which
        // refreshes after.
        this$0.refreshTrackInfoView();
        this$0.trackTitle = val$selItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$selItem.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio369727$18(Audio369727 audio369727, AudioItem audioitem) {
        this$0 = audio369727;
        val$selItem = audioitem;
    }
}
