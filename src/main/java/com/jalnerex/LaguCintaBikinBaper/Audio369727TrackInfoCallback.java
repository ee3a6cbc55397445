/*
 * Completes a track-info lookup on Audio369727: dialog id 3 is removed, pendingTask and
 * pendingAudioItem are cleared, and the track fields are filled before showingTrackInfo is set and
 * dialog id 2 is shown.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369727TrackInfoCallback implements InfoCallback {

    final Audio369727 this$0;

    final AudioItem val$selItem;

    Audio369727TrackInfoCallback(Audio369727 audio369727, AudioItem audioitem) {
        this$0 = audio369727;
        val$selItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackTitle = val$selItem.title;
        // Artist, album and year come from trackinfo only when it is non-null; title and
        // description come from val$selItem on both paths.
        if(trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$selItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
