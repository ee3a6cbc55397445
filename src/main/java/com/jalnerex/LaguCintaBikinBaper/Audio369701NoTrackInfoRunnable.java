/*
 * Shows an item's track info without read tags: it removes dialog 3, calls resetBlink and
 * expandRefreshAction, copies title and description from the item, blanks the other four fields,
 * refreshes the playlist view and shows dialog 2.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369701NoTrackInfoRunnable implements Runnable {

    final Audio369701 audio;
    final AudioItem item;

    Audio369701NoTrackInfoRunnable(Audio369701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);

        audio.resetBlink();
        audio.expandRefreshAction();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
