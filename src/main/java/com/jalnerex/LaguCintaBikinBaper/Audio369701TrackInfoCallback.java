/*
 * Shows the tags read for the captured item: after removing dialog 3, it copies title and
 * description from the item and artist, album and year from the TrackInfo, blanking those three
 * when it is null. It then refreshes the playlist view and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369701TrackInfoCallback implements InfoCallback {

    final Audio369701 audio;
    final AudioItem item;

    Audio369701TrackInfoCallback(Audio369701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.resetBlink();

        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshPlaylistView();

        audio.showingTrackInfo = true;
        audio.expandRefreshAction();
        audio.showDialog(2);
    }
}
