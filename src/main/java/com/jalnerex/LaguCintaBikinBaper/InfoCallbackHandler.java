/*
 * Fills in the track info fields of Audio369731 from a lookup result and the audio item, then
 * swaps dialog 3 for dialog 2. A null result leaves artist, album and year empty, while title and
 * description still come from the item.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class InfoCallbackHandler implements InfoCallback {
    final Audio369731 audio;
    final AudioItem item;

    InfoCallbackHandler(Audio369731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio369731.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if(trackinfo != null){
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio369731.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio369731.access$4700(audio);
        audio.showDialog(2);
    }
}
