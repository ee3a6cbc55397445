package com.jalnerex.LaguCintaBikinBaper;

final class Audio369701$17 implements TrackInfoCallback {

    final Audio369701 audio;
    final AudioItem item;

    Audio369701$17(Audio369701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens with the fetched details. A null trackInfo
        // clears artist, album and year so values from the last track are not shown.
        audio.removeDialog(3);

        Audio369701.stopTitleBlink(audio);

        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared because this path has no stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio369701.updateAdapter(audio);

        audio.showingTrackInfo = true;
        Audio369701.startRefreshAnimation(audio);
        audio.showDialog(2);
    }
}
