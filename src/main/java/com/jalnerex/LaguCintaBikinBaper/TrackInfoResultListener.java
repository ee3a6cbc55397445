/*
 * Receives the outcome of a RemoteTrackInfoTask: a StreamInfo is passed with the AudioItem to
 * showTrackInfo, while an error only stores the returned text in lastHtml for some codes and shows
 * nothing.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener
{
    private final Audio369721 audio;
    private final AudioItem item;

    TrackInfoResultListener(Audio369721 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    public final void onResult(StreamInfo paramStreamInfo)
    {
        audio.showTrackInfo(item, paramStreamInfo);
    }


    public final void onError(String paramString, int paramInt)
    {
        // Only the codes -1 and -3 keep the returned text
        if ((paramInt == -1) || (paramInt == -3)) {
            audio.lastHtml = paramString;
        }

    }
}
