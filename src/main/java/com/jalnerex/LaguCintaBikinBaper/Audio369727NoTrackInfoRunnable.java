/*
 * Shows Audio369727's track-info dialog for an item with no lookup data. After dialog id 3 is
 * removed and pendingTask and pendingAudioItem are cleared, only title and description come from
 * val$selItem and the other fields are emptied.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369727NoTrackInfoRunnable
        implements Runnable {

        final Audio369727 this$0;

        final AudioItem val$selItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackTitle = val$selItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$selItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio369727NoTrackInfoRunnable(Audio369727 audio369727, AudioItem audioitem) {
        this$0 = audio369727;
        val$selItem = audioitem;
    }
}
