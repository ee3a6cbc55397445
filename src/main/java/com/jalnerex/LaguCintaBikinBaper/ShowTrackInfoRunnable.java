/*
 * Shows dialog 2 for an AudioItem with only its title and description, clearing artist, album,
 * year and shoutcast; it repeats the dialog switch of Audio369721TrackInfoDialogCallback for the
 * case with no looked-up info.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class ShowTrackInfoRunnable
        implements Runnable
{
    private final Audio369721 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio369721 paramMainActivity, AudioItem paramAudioItem) {
        audio = paramMainActivity;
        item = paramAudioItem;
    }

    public final void run()
    {
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
