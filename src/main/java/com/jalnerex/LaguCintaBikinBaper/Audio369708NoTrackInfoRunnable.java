/*
 * Shows an item's track info without read tags: it removes dialog 3, calls stopTitleBlink and
 * showRefreshAction, copies title and description from the item and blanks the other four fields.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369708NoTrackInfoRunnable implements Runnable {
  final Audio369708 audio;
  final AudioItem item;

  Audio369708NoTrackInfoRunnable(Audio369708 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.stopTitleBlink();
    audio.showRefreshAction();
    // The fields are filled before trackInfoScrollY = 0 and showDialog(2), which come after them.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Each item shown this way starts with trackInfoScrollY at 0.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
