/*
 * Passes an online lookup's TrackInfo2 for the captured item to owner.showTrackInfo; on error, the
 * html is stored in owner.lastStatusHtml only for codes -3 and -1, and any other code leaves it
 * unchanged.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369702StreamInfoListener implements OnlineMetadataTask.LoadCallback {
    final Audio369702 owner;
    final AudioItem item;

    Audio369702StreamInfoListener(final Audio369702 this0, final AudioItem audioItem) {
        this.owner = this0;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(final String errorHtml, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastStatusHtml = errorHtml;
        }
    }
}
