/*
 * Fills the track-info fields of Audio369721 from a looked-up TrackInfo, or with empty strings
 * when the lookup gives null, then swaps dialog 3 for dialog 2; title and description always come
 * from the AudioItem.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369721TrackInfoDialogCallback implements InfoCallback
{
    private final Audio369721 audio;
    private final AudioItem item;

    Audio369721TrackInfoDialogCallback(Audio369721 paramMainActivity, AudioItem paramAudioItem)
    {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        if (paramTrackInfo != null) {
            audio.trackArtist = paramTrackInfo.artist;
            audio.trackAlbum = paramTrackInfo.album;
            audio.trackYear = paramTrackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is emptied whatever the lookup returned.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
