/*
 * Sends a stream lookup's result for the captured item to audio.loadTrackInfo; on error, the
 * message overwrites audio.lastHtml, subject to the code check below.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369708StreamInfoListener implements RemoteTrackInfoTask.ResultListener {
  final Audio369708 audio;
  final AudioItem item;

  Audio369708StreamInfoListener(Audio369708 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo result) {
    audio.loadTrackInfo(item, result);
  }

  @Override
  public final void onError(String localization, int errorCode) {
    // Keep the message only for these error codes.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastHtml = localization;
    }
  }
}
