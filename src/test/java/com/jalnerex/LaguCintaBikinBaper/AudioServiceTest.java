/*
 * Robolectric tests of AudioService, driven by start-command intents and by looper time, against
 * screen 369696's three-track playlist. ShadowMediaPlayer gives every source a 1000 ms length, so
 * idling the looper for a second plays a track to its end. A local receiver logs each broadcast as
 * "ACTION extra", and whole sequences are compared. The tests cover play, pause, next and
 * previous, completion under each repeat mode, seek and stop, a stream URL, a track that cannot be
 * opened, and a play intent that carries the PendingIntent for loading its playlist.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix shared by the service's actions, extras and broadcasts.
	 */
	static final String P = "com.jalnerex.LaguCintaBikinBaper.";
	final Context context = RuntimeEnvironment.getApplication();
	// The broadcasts the service sent, as "ACTION extra"
	final List<String> events = new ArrayList<>();
	AudioService service;
	Playlist playlist;

	@Before
	public void setUp() {
		// Every track the player opens is a one-second recording
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(P + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Removes the broadcast prefix and logs only the first key the extras bundle
				// yields, stringified; e.g. STATE_CHANGED with Preparing becomes "STATE_CHANGED
				// Preparing".
				String action = intent.getAction().substring((P + "broadcast.").length());
				String extra = intent.getExtras() == null ? null : String.valueOf(intent.getExtras().get(intent.getExtras().keySet().iterator().next()));
				events.add(extra == null ? action : action + " " + extra);
			}
		}, filter);
		// Only onCreate runs; the playlist is handed over by setPlaylist, not by an intent.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Screen 369696's tracks, from its arrays and asset folder
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.folder = "Audio369696/playlist_836796_647284_369696";
		builder.id = "Audio369696";
		playlist = builder.addTracks(context, R.array.Audio369696_track_files, R.array.Audio369696_track_titles,
				R.array.Audio369696_track_descriptions, R.array.Audio369696_track_types).build();
		service.setPlaylist(playlist);
	}

	void send(String action, int index) {
		// Runs the action at the given index, then idles so that posted work and broadcasts arrive
		// before the asserts.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the track in hand play to its end
	void playToEnd() {
		// Advances the clock by exactly one track length, so each call completes the current track
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playsTheChosenTrackWithItsTitleInTheNotification() {
		send(service.getPlayAction(), 1);
		// Play broadcasts the track change and Preparing, then the title, then Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Love Song 1.2", "STATE_CHANGED Playing"), events);
		assertEquals("Love Song 1.2", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals("Love Song 1.2", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
	}

	@Test
	public void pauseAndPlayAgainResumes() {
		send(service.getPlayAction(), 0);
		// Cleared so that only the pause and resume broadcasts are compared; resuming goes
		// straight to Playing, with no Preparing.
		events.clear();
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing"), events);
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Love Song 1.2", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals("Love Song 1.1", service.getCurrentItem().title);
	}

	@Test
	public void completionMovesOnPerRepeatMode() {
		// Starts at index 2, the last track, to check each repeat mode at the end of the list.
		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playToEnd();
		// ONE_TRACK replays index 2; ALL_TRACKS then wraps from 2 to 0 and keeps playing.
		assertEquals(2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playToEnd();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToEnd();
		// With OFF, the ends of tracks 0, 1 and 2 lead to 1, then 2, then a stop, which is also
		// recorded in the playlist's playerState.
		assertEquals(1, playlist.getCurrentIndex());
		playToEnd();
		playToEnd();
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
	}

	@Test
	public void seekMovesThePositionAndStopStops() {
		send(service.getPlayAction(), 0);
		events.clear();
		service.seekTo(400);
		// Idling delivers the POSITION_CHANGED 400 broadcast before the service is stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, service.getPosition());
		send(service.getStopAction(), 0);
		assertEquals(Arrays.asList("POSITION_CHANGED 400", "STATE_CHANGED Stopped"), events);
		// Once stopped, the position reads -1 and the service has left the foreground.
		assertEquals(-1, service.getPosition());
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aRemoteTrackPlaysByItsUrlAndCountsAsStreaming() {
		String url = "http://127.0.0.1:8000/live";
		// Only the URL has media info; any other source gets none.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(url)) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		// A one-track list of type "stream", built from string arrays rather than resources, with
		// an empty folder.
		service.setPlaylist(new Playlist.PlaylistExpander("radio", "").addTracks(new String[] { url }, new String[] { "Radio" },
				new String[] { "" }, new String[] { "stream" }).build());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReported() {
		// The folder is changed after the service has the playlist, so the asset cannot be opened;
		// the first three broadcasts are skipped before comparing.
		playlist.folder = "Audio369696/missing";
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Love Song 1.1"), events.subList(3, 5));
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithoutItsPlaylistHasItsManagerLoadItThenPlays() throws Exception {
		// Saves the playlist file that the manager will load, then takes the playlist away from
		// the service.
		new Playlist.PlaylistLoader(playlist).save(context, "Audio369696_playlist.json");
		service.setPlaylist(null);
		// A download-then-play intent whose index has gone stale: the title finds the track
		Intent load = Audio369696_PlaylistManager.createLoadIntent(context, "Audio369696_playlist.json");
		// Index 0 while the title names Love Song 1.3: the test expects the track at index 2 to
		// play.
		Intent play = new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id).putExtra(P + "extra.TITLE", "Love Song 1.3")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// The load intent runs on the manager, which hands the loaded playlist over
		load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(Audio369696_PlaylistManager.class, load).create().get().onHandleIntent(load);
		// Idling delivers the handover of the loaded playlist and the play that follows it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(playlist.isSameAs(service.getPlaylist()));
		assertEquals("Love Song 1.3", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}
}
