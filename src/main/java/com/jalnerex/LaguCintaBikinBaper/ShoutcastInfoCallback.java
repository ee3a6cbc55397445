/*
 * Passes a finished remote stream-info lookup back to the owning screen: a result starts the track
 * info load for the stored item, while error codes -3 and -1 store the message in lastBadHtml and
 * other errors are ignored.
 */
package com.jalnerex.LaguCintaBikinBaper;

// Receives the result of a track info lookup for the given item.
final class ShoutcastInfoCallback implements RemoteTrackInfoTask.ResultListener
{
    final Audio369733 outer;
    final AudioItem item;

    ShoutcastInfoCallback(Audio369733 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        outer.startTrackInfoLoad(item, streaminfo);
    }

    @Override
    public final void onError(String msg, int errCode)
    {
        if (errCode == -3 || errCode == -1)
        {
            outer.lastBadHtml = msg;
        }
    }
}
