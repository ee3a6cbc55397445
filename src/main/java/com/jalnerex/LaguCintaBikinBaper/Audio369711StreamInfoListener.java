/*
 * Forwards the outcome of a track-info request for one AudioItem to its Audio369711 owner: a
 * StreamInfo result goes to fetchTrackInfo together with the stored item, while an error at most
 * records its text in lastBadHtml.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369711StreamInfoListener implements RemoteTrackInfoTask.ResultListener {
    final Audio369711 owner;
    final AudioItem item;

    Audio369711StreamInfoListener (Audio369711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (StreamInfo info) {
        owner.fetchTrackInfo (item, info);
    }

    @Override
    public final void onError (String error, int code) {
        // the message is kept only for error codes -3 and -1
        if (code == -3 || code == -1) {
            owner.lastBadHtml = error;
        }
    }
}
