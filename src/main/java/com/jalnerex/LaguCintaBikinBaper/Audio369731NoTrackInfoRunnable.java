/*
 * Shows Audio369731's track-info dialog for an item with no lookup data, taking only title and
 * description from the item and emptying the other fields.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369731NoTrackInfoRunnable implements Runnable {
    final Audio369731 audio;
    final AudioItem item;

    Audio369731NoTrackInfoRunnable(Audio369731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // access$4500 and access$4700 run after dialog id 3 is removed and before any field is
        // written.
        Audio369731.access$4500(audio);
        Audio369731.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // access$4300 runs once every track field holds its new value, and before showingTrackInfo
        // is set and dialog id 2 opens.
        Audio369731.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
