/*
 * Fills the owner's track-info fields from the tags read for the captured item, leaving artist,
 * album and year empty when the TrackInfo is null. It resets trackInfoScrollY to 0, then calls
 * showRefreshAction and shows dialog 2, after removing dialog 3 and calling stopTitleBlink.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369708TrackInfoCallback implements InfoCallback {
  final Audio369708 audio;
  final AudioItem item;

  Audio369708TrackInfoCallback(Audio369708 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.stopTitleBlink();

    audio.trackInfoTitle = item.title;

    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showRefreshAction();
    audio.showDialog(2);
  }
}
