/*
 * Forwards a stream lookup's result for the captured item to audio.onTrackInfoReady; on error, the
 * message is kept in audio.lastHtml only for codes -3 and -1, and any other code leaves it
 * unchanged.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369701StreamInfoListener implements RemoteTrackInfoTask.ResultListener {

    final Audio369701 audio;
    final AudioItem item;

    Audio369701StreamInfoListener(Audio369701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    final public void onResult(final StreamInfo streamInfo) {
        audio.onTrackInfoReady(item, streamInfo);
    }

    @Override
    final public void onError(final String msg, final int responseCode) {
        if (responseCode == -3 ||
                responseCode == -1) {
            audio.lastHtml = msg;
        }
    }
}
