package com.jalnerex.LaguCintaBikinBaper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Minimal start for the playlist model; the playback work replaces this file
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
