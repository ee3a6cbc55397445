/*
 * Hands a successful stream lookup for the item on to Audio369731. On error, only codes -3 and -1
 * keep the status text in lastStatusHtml; any other code is dropped.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class OnlineLoadCallback implements RemoteTrackInfoTask.ResultListener {
    final Audio369731 audio;
    final AudioItem item;

    OnlineLoadCallback(Audio369731 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        Audio369731.access$2900(audio, item, info);
    }

    @Override
    public final void onError(String status, int code) {
        if (code == -3 || code == -1) {
            audio.lastStatusHtml = status;
        }
    }
}
