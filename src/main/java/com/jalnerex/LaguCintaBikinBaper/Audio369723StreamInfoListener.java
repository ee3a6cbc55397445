/*
 * Passes a StreamInfoFetcher outcome for one AudioItem to Audio369723: a result goes to
 * loadTrackInfo with the stored item, and for error codes -3 and -1 the HTML text is kept in
 * lastBadHtml, while other codes are dropped.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369723StreamInfoListener
        implements StreamInfoFetcher.ResultListener
{
    final Audio369723 owner;
    final AudioItem item;

    Audio369723StreamInfoListener(Audio369723 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        if ((responseCode == -3) || (responseCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        this.owner.loadTrackInfo(this.item, streamInfo);
    }
}
