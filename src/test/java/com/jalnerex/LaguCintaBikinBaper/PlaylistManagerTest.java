/*
 * Tests of Audio369696_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL jobs, checking the
 * broadcasts each request sends and the manager's static current playlist and status. run()
 * registers a receiver for the manager's five broadcasts and builds a fresh manager. It then hands
 * each request over in the order given, idles the main looper so that local broadcasts arrive, and
 * unregisters the receiver. The current playlist is set and cleared through static calls, so each
 * test starts by setting what it needs.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// The jobs of a playlist manager, through the intents a screen sends to Audio369696's
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts use the manager's own prefix, while the extras share the
	 * PlaylistManager prefix below.
	 */
	static final String PREFIX = Audio369696_PlaylistManager.getActionPrefix();
	static final String EXTRA = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.";
	static final String FILE = "Audio369696_playlist.json";
	final Context context = RuntimeEnvironment.getApplication();

	// The screen's playlist: its four arrays, folder and owner
	Playlist screenPlaylist(boolean withTracks) {
		// Without tracks, the builder gives a shell with only folder and owner set, which the
		// expand test fills.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		if (withTracks)
			builder = builder.addTracks(context, R.array.Audio369696_track_files, R.array.Audio369696_track_titles,
					R.array.Audio369696_track_descriptions, R.array.Audio369696_track_types);
		builder.folder = "Audio369696/playlist_836796_647284_369696";
		builder.ownerClassName = "com.jalnerex.LaguCintaBikinBaper.Audio369696";
		return builder.build();
	}

	Intent request(String action, String filename) {
		// An explicit intent to the manager, carrying the file name to load or save.
		return new Intent(PREFIX + "action." + action, null, context, Audio369696_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	// Runs each request on the manager and returns the broadcasts it sent
	List<Intent> run(Intent... requests) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) { received.add(intent); }
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Audio369696_PlaylistManager manager = Robolectric.buildIntentService(Audio369696_PlaylistManager.class).create().get();
		for (Intent request : requests) {
			// CANCEL goes through onStartCommand and the others straight to onHandleIntent on this
			// thread; the cancel tests expect the request that follows a CANCEL to be dropped.
			if (request.getAction().endsWith("CANCEL")) manager.onStartCommand(request, 0, 1);
			else manager.onHandleIntent(request);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistered so that a later run in the same test does not add to this list.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return received;
	}

	static void assertBroadcast(Intent broadcast, String name, String status) {
		assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
		// A null status is expected for a successful job.
		assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savesThePlaylistAndLoadsItBack() {
		Playlist playlist = screenPlaylist(true);
		// Index 1 is saved with the playlist, so the loaded copy must come back positioned on the
		// second track.
		playlist.setCurrentIndex(1);
		Audio369696_PlaylistManager.setCurrentPlaylist(playlist);
		assertBroadcast(run(request("SAVE", FILE)).get(0), "PLAYLIST_SAVED", null);

		Audio369696_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = run(request("LOAD", FILE)).get(0);
		assertBroadcast(loaded, "PLAYLIST_LOADED", null);
		Playlist copy = Audio369696_PlaylistManager.getCurrentPlaylist();
		assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The copy must hold the same tracks in the same order, with the same folder and id.
		assertTrue(copy.isSameAs(playlist) && copy.hasSameOrder(playlist));
		assertEquals(playlist.folder, copy.folder);
		assertEquals(1, copy.getCurrentIndex());
		assertTrue(copy.getCurrentItem().isSameAs(playlist.getItem(1)) && copy.getCurrentItem().isAsset());
		// A successful load leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio369696_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loadsNoFileOlderThanTheMaximumAge() throws Exception {
		Audio369696_PlaylistManager.setCurrentPlaylist(screenPlaylist(true));
		run(request("SAVE", FILE));
		// After 20 ms the saved file is older than the 10 ms maximum age, so the load answers
		// NOT_LOADED with STALE.
		Thread.sleep(20);
		assertBroadcast(run(request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).get(0), "PLAYLIST_NOT_LOADED", "STALE");
	}

	@Test
	public void reportsAMissingFileAsNotFound() {
		assertBroadcast(run(request("LOAD", "missing.json")).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
	}

	@Test
	public void reportsAFileThatDoesNotParseAsALoadError() throws Exception {
		try (java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// Unparseable content is reported as ERROR_LOADING, unlike a missing file's NOT_FOUND.
		assertBroadcast(run(request("LOAD", FILE)).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio369696_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void expandsTheScreensTracksAndSavesThem() {
		Playlist shell = screenPlaylist(false);
		Audio369696_PlaylistManager.setCurrentPlaylist(shell);
		// SAVE_AFTER_EXPANDING makes the manager save after expanding, so the broadcasts are
		// EXPANDED and then SAVED.
		Intent expand = request("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio369696_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio369696_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio369696_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio369696_track_types);
		List<Intent> broadcasts = run(expand);
		assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
		assertEquals(shell.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
		Playlist expanded = Audio369696_PlaylistManager.getCurrentPlaylist();
		// The shell keeps its id and folder and gains the three tracks from the resource arrays.
		assertEquals(3, expanded.size());
		assertEquals(shell.folder, expanded.folder);
		assertEquals("Love Song 1.1", expanded.getItem(0).title);

		Audio369696_PlaylistManager.setCurrentPlaylist(null);
		// Loading the file back gives the same three tracks.
		run(request("LOAD", FILE));
		assertEquals(3, Audio369696_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void dropsTheLoadThatACancelInterrupts() {
		Audio369696_PlaylistManager.setCurrentPlaylist(screenPlaylist(true));
		run(request("SAVE", FILE));
		// The LOAD after a CANCEL sends ERROR with CANCELLED_LOADING instead of a load result.
		List<Intent> broadcasts = run(request("CANCEL", null), request("LOAD", FILE));
		assertBroadcast(broadcasts.get(0), "ERROR", "CANCELLED_LOADING");

		// An expand after the cancel reports the cancel once
		broadcasts = run(request("CANCEL", null), request("EXPAND", FILE));
		// Exactly one broadcast: the cancelled EXPAND sends no PLAYLIST_SAVED or PLAYLIST_EXPANDED
		// as well.
		assertEquals(1, broadcasts.size());
		assertBroadcast(broadcasts.get(0), "ERROR", "CANCELLED_EXPANDING");
	}

	@Test
	public void reportsAnEmptyFilenameAsAnError() {
		Audio369696_PlaylistManager.setCurrentPlaylist(screenPlaylist(true));
		// An empty file name turns into an ERROR broadcast whose status names the job:
		// ERROR_LOADING or ERROR_SAVING.
		List<Intent> broadcasts = run(request("LOAD", ""), request("SAVE", ""));
		assertBroadcast(broadcasts.get(0), "ERROR", "ERROR_LOADING");
		assertBroadcast(broadcasts.get(1), "ERROR", "ERROR_SAVING");
	}
}
