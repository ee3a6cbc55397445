package com.jalnerex.LaguCintaBikinBaper;

// Receives the result of a track info lookup for the given item.
final class Audio369733$16 implements RemoteTrackInfoTask.ResultListener
{
    final Audio369733 outer;
    final AudioItem item;

    Audio369733$16(Audio369733 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamInfo streaminfo)
    {
        Audio369733.access$2900(outer, item, streaminfo);
    }

    @Override
    public final void onError(String msg, int errCode)
    {
        // Only error codes -1 and -3 record the message in lastBadHtml; every other error is
        // ignored.
        if (errCode == -3 || errCode == -1)
        {
            outer.lastBadHtml = msg;
        }
    }
}
