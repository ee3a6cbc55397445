/*
 * Tests of Playlist and its helpers: stepping under each repeat mode, shuffled order, the three
 * comparisons, when a list can be expanded, expanding a podcast feed from a local RSS server,
 * loader failure and cancellation, and an AudioItem's parcel round trip. Each test builds its own
 * playlists from string arrays, except the expandability test, which supplies resources through a
 * wrapped context.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds n asset tracks, each named track_i.mp3 and using that name as file, title and
	 * description, positioned at index 0.
	 */
	static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		String[] files = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track_" + i + ".mp3";
			types[i] = "asset";
		}
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("list", "folder").addTracks(files, files, files, types);
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		Playlist playlist = builder.build();
		playlist.setCurrentIndex(0);
		return playlist;
	}

	static void assertSteps(Playlist playlist, Playlist.AdvanceType type, int... indexes) {
		for (int index : indexes) {
			// A null type stands for previous(); after each step the current index must match the
			// next expected value.
			if (type == null) playlist.previous();
			else playlist.advance(type);
			assertEquals(index, playlist.getCurrentIndex());
		}
	}

	@Test
	public void advancesAndGoesBackUnderEachRepeatMode() {
		Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL, automatic = Playlist.AdvanceType.AUTOMATIC;
		// OFF with automatic steps from 0: 1, 2, then -1 past the end, and the next advance from
		// -1 gives 0.
		assertSteps(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF), automatic, 1, 2, -1, 0);
		// With OFF, previous from index 0 stays at 0.
		assertSteps(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF), null, 0);
		// ALL_TRACKS wraps both ways: advancing from 2 gives 0, and previous from 0 gives 2, then
		// 1.
		assertSteps(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS), manual, 1, 2, 0);
		assertSteps(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS), null, 2, 1);
		Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats the track on automatic steps, but manual steps still move 1, 2, 0 and
		// previous from 0 wraps to 2.
		assertSteps(one, automatic, 0, 0);
		assertSteps(one, manual, 1, 2, 0);
		assertSteps(one, null, 2);
	}

	@Test
	public void shuffledPlaysEachTrackOnceFromTheCurrentOne() {
		Playlist shuffled = playlist(12, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		shuffled.setCurrentIndex(5);
		// Shuffling from index 5 keeps 5 as the first track played.
		shuffled.shuffle();
		int[] played = new int[12];
		HashSet<Integer> seen = new HashSet<>();
		for (int i = 0; i < 12; i++) {
			played[i] = shuffled.getCurrentIndex();
			seen.add(played[i]);
			shuffled.advance(Playlist.AdvanceType.AUTOMATIC);
		}
		assertEquals(5, played[0]);
		assertEquals(12, seen.size());
		// All twelve tracks are played once each, and the index is -1 after the last one.
		assertEquals(-1, shuffled.getCurrentIndex());
		assertFalse(Arrays.equals(played, new int[] { 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3, 4 }));
		shuffled.setCurrentIndex(played[3]);
		// Previous follows the shuffled order back, from the fourth track played to the third.
		shuffled.previous();
		assertEquals(played[2], shuffled.getCurrentIndex());
	}

	@Test
	public void keepsTheThreeComparisonsApart() throws Exception {
		Playlist playlist = playlist(12, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).save(context, "copy.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "copy.json");
		// The copy goes through a saved file and the loader, so it is a separate object with the
		// same content.
		Playlist copy = loader.toPlaylist(context);

		assertTrue(copy.isSameAs(playlist) && playlist.isSameAs(copy));
		assertFalse(playlist.isSameAs(null) || playlist.isSameAs(new Playlist.PlaylistExpander("other", "folder").build()));
		assertTrue(playlist.isEqualTo(playlist));
		// isEqualTo is true for the playlist itself but false for the loaded copy, even though
		// isSameAs and hasSameOrder hold.
		assertFalse(playlist.isEqualTo(copy));
		assertTrue(playlist.hasSameOrder(playlist) && copy.hasSameOrder(playlist));
		copy.shuffle();
		assertFalse(copy.hasSameOrder(playlist));
	}

	@Test
	public void isExpandableWhenATrackIsAPodcast() {
		final String[] files = { "a.mp3", "http://127.0.0.1/feed" };
		final String[][] types = { { "asset", "file" }, { "stream", "podcast" } };
		// getStringArray answers ids 0 and 1 with the rows of types and any other id with files,
		// so the first argument of isExpandable picks a row of types and 2 gives the files.
		Context arrays = new ContextWrapper(context) {
			@Override
			public Resources getResources() {
				Resources resources = super.getResources();
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) { return id < 2 ? types[id] : files; }
				};
			}
		};
		// The asset/file row cannot be expanded; the row with a podcast can.
		assertFalse(Playlist.isExpandable(arrays, 0, 2));
		assertTrue(Playlist.isExpandable(arrays, 1, 2));
	}

	@Test
	public void expandsAPodcastIntoTheFeedsEpisodes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			// A feed with two episodes; the second has no description.
			byte[] rss = ("<rss><channel><title>Show</title>"
					+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
					+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			String[] none = { null, null };
			Playlist expanded = new Playlist.PlaylistExpander("list", "folder")
					.addTracks(new String[] { "a.mp3", root + "/feed" }, new String[] { "A", "Feed" }, none, new String[] { "asset", "podcast" }).build();
			assertEquals(3, expanded.size());
			assertEquals("folder", expanded.folder);
			assertEquals("One", expanded.getItem(1).title);
			assertEquals("First", expanded.getItem(1).description);
			assertEquals("http://127.0.0.1/2.mp3", expanded.getUri(2));
			assertTrue(expanded.getItem(2).isCacheable());

			// A podcast whose feed path has no handler on the server makes build() return null.
			assertNull(new Playlist.PlaylistExpander("list", "folder")
					.addTracks(new String[] { root + "/gone" }, none, none, new String[] { "podcast" }).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failsOnAnUnreadableFileAndStaysCancelled() throws Exception {
		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes());
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		// Text that does not parse leaves the loader failed.
		assertTrue(loader.hasFailed());

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A loader set to CANCELLED before load stays cancelled rather than reporting failure.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "bad.json");
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void parcelsAnItem() {
		AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "Radio", "stream");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Reads the item back from the start of the parcel and must get the same item, still a
		// live stream.
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(copy, item) && copy.type.isLiveStream());
		// An empty item never matches anything, not even another empty item.
		assertFalse(AudioItem.areSame(item, AudioItem.empty()) || AudioItem.empty().isSameAs(AudioItem.empty()));
	}
}
