package com.jalnerex.LaguCintaBikinBaper;

/**
 * Callback invoked with audio stream information
 */
final class OnlineTrackInfoCallback implements RemoteTrackInfoTask.ResultListener {
    /**
     * onResult is called from RemoteTrackInfoTask.onPostExecute, on the main thread, so
     * showTrackInfo may touch views. After a failure, onResult still gets StreamInfo.empty().
     */
    final Audio369703 owner;
    final AudioItem item;

    OnlineTrackInfoCallback(final Audio369703 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Receive the stream information and display it.
     *
     * @param info
     *            the audio stream information
     */
    @Override
    public final void onResult(final StreamInfo info) {
        // Passes the item captured when this listener was made, not whatever item the owner shows
        // when the callback arrives.
        this.owner.showTrackInfo(this.item, info);
    }

    /**
     * Handle a failed download of audio stream information.
     *
     * @param html
     *            the downloaded text
     * @param errorType
     *            the error code
     */
    @Override
    public final void onError(final String html, final int errorType) {
        // only error codes -3 and -1 keep the downloaded text
        if ((errorType == -3)
                || (errorType == -1)) {
            // The task passes the stream's URL here, and the screen keeps it so it can skip a page
            // known to fail.
            this.owner.lastBadHtml = html;
        }
    }

}
