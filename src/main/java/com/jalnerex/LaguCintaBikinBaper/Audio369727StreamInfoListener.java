/*
 * Sends lookup outcomes for val$selItem to Audio369727: a StreamInfo goes to loadTrackInfo, and
 * the text of an error with code -3 or -1 is kept in lastHtml, while other errors are ignored.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369727StreamInfoListener implements RemoteTrackInfoTask.ResultListener {

    final Audio369727 this$0;

    final AudioItem val$selItem;

    Audio369727StreamInfoListener(Audio369727 audio369727, AudioItem audioitem) {
        this$0 = audio369727;
        val$selItem = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        this$0.loadTrackInfo(val$selItem, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }
}
