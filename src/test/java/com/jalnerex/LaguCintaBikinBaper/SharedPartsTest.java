/*
 * Checks helpers shared by several screens: the playlist adapter's rows and listeners, the task
 * that reads a stream server's status page from a local HTTP server, the tag-reading tasks over
 * Robolectric's metadata retriever shadow, time formatting, the blink timer and theme colour
 * lookups. AsyncTask results are awaited through finish, which blocks on the task's result and
 * then idles the main looper, so result callbacks have run before the assertions. Shadow state
 * such as metadata and dialogs is set inside each test.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
	/**
	 * Acts as host, item click listener and context menu listener for the adapter, and records
	 * each call in order. Its menu item's id is the row position, so a recorded "menu item N"
	 * names the long-pressed row.
	 */
	public static class ListActivity extends Activity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onItemClick(int position) {
			calls.add("click " + position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, int position) {
			menu.add(6, position, 0, "Track info");
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			calls.add("menu item " + item.getItemId());
			return true;
		}
	}

	@Test
	public void adapterRowsShowTracksMarkTheCurrentOneAndPassTapsAndLongPresses() {
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		// The four arrays are parallel, one entry per track: file name, title, description and
		// type.
		Playlist playlist = new Playlist.PlaylistExpander("id", "folder").addTracks(new String[] {"a.mp3", "b.mp3"},
				new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"asset", "asset"}).build();
		playlist.setCurrentIndex(1);
		// With index 1 current and the player paused, row 1 should show the platform pause
		// drawable and row 0 no mark.
		playlist.playerState = AudioService.PlaybackState.Paused;
		RecyclerView recycler = new RecyclerView(activity);
		activity.setContentView(recycler);
		recycler.setAdapter(new PlaylistAdapter(activity, activity, activity, playlist, R.layout.audio_list_row_audio369696));
		ViewGroup rows = (ViewGroup) recycler.getChildAt(0);

		assertEquals("B", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("second", ((TextView) rows.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
		ImageView mark = (ImageView) rows.getChildAt(1).findViewById(R.id.row_indicator);
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());
		// a stopped player marks no row
		playlist.playerState = AudioService.PlaybackState.Stopped;
		((PlaylistAdapter) recycler.getAdapter()).setPlaylist(playlist);
		// mark is the view fetched before the change, so this checks that setPlaylist updates the
		// existing row view.
		assertEquals(View.INVISIBLE, mark.getVisibility());

		rows.getChildAt(0).performClick();
		// a long press opens the activity's context menu for that row
		rows.getChildAt(1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric shows the context menu as an AlertDialog. Its item 0 is the "Track info"
		// entry added for row 1, so onContextItemSelected receives id 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(List.of("click 0", "menu item 1"), activity.calls);
	}

	@Test
	public void remoteTrackInfoTaskReadsTheStatusPageAndReportsFailures() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the stream URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array, so the handler lambda sees the page as the test changes it between
		// requests.
		String[] page = {"<html><body>12,1,40,100,9,128,Ann &amp; Bob - Song, live</body></html>"};
		// the status page is at /7.html on the stream's host and port; anything else, or no page, is 404
		server.createContext("/", exchange -> {
			boolean found = page[0] != null && exchange.getRequestURI().getPath().equals("/7.html");
			byte[] body = (found ? page[0] : "not found").getBytes(StandardCharsets.UTF_8);
			// the stream itself names its server in a header
			exchange.getResponseHeaders().set("icy-name", "Radio Ann");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The stream path itself is served as a 404, but its icy-name header is still present.
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			List<String> calls = new ArrayList<>();
			StreamInfo info = runStreamTask(stream, calls);
			assertEquals("Ann & Bob - Song, live", info.getSongTitle());
			assertEquals("Radio Ann", info.getName());
			// Worked mapping of "12,1,40,100,9,128": current 12, status 1, peak 40, max 100,
			// unique 9, bitrate 128. Everything after the sixth comma is the title, commas kept
			// and &amp; decoded.
			assertEquals(List.of(1, 12, 9, 40, 100, 128), List.of(info.status, info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
			assertEquals(List.of(), calls);

			page[0] = "<html><body>no status here</body></html>";
			// assertSame shows that failures hand onResult the shared StreamInfo.empty() instance
			// rather than a new object.
			assertSame(StreamInfo.empty(), runStreamTask(stream, calls));
			page[0] = null;
			assertSame(StreamInfo.empty(), runStreamTask(stream, calls));
			// A page without the status line is reported as -1 and a 404 as -3, each with the
			// stream URL as given.
			assertEquals(List.of(stream + " -1", stream + " -3"), calls);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Runs one task and returns what onResult received, or null if it was never called; errors are
	 * appended as "url code". The array holder lets the anonymous listener store the result.
	 */
	private static StreamInfo runStreamTask(String url, List<String> errors) throws Exception {
		StreamInfo[] result = new StreamInfo[1];
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
			@Override
			public void onResult(StreamInfo info) {
				result[0] = info;
			}

			@Override
			public void onError(String url, int code) {
				errors.add(url + " " + code);
			}
		});
		finish(task.execute(url));
		return result[0];
	}

	@Test
	public void tagTasksReadArtistAlbumAndYear() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The shadow keys metadata by data source. Mapping every file descriptor to "asset" lets
		// the asset opened below find the tags added here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Only this URL's data source throws; a.mp3 gets metadata added later.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"), new RuntimeException("unreadable"));
		TrackInfo[] result = new TrackInfo[1];
		// result is reused across the three runs, so the final null shows that the failing task
		// reports null rather than leaving Bob's info in place.
		InfoCallback callback = info -> result[0] = info;

		AssetFileDescriptor file = context.getAssets().openFd("Audio369696/playlist_836796_647284_369696/track_1.mp3");
		finish(new AssetMetadataTask(callback).execute(file));
		assertEquals(List.of("Ann", "Songs", "1999"), List.of(result[0].artist, result[0].album, result[0].year));

		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		finish(new RemoteInfoTask(callback).execute("http://127.0.0.1/a.mp3"));
		assertEquals("Bob", result[0].artist);
		finish(new RemoteInfoTask(callback).execute("http://127.0.0.1/bad.mp3"));
		assertNull(result[0]);
	}

	/**
	 * get waits for the background work; idling the looper then runs the posted result delivery
	 * that calls the callback.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timeFormatterGivesMinutesAndSeconds() {
		// 999 ms truncates to 0 s. 65000 ms is 65 s, giving 1:05. 3723000 ms is 3723 s, or 62 min
		// 3 s: minutes are not folded into hours.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("62:03", TimeFormatter.format(3723000));
	}

	@Test
	public void blinkTimerTicksUntilStopped() {
		int[] ticks = new int[1];
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two ticks in one second of looper time; after stop, a further second adds none.
		assertEquals(2, ticks[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
	}

	@Test
	public void themeUtilsTakeTheControlColoursFromTheToolbarTheme() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// resolveAttr yields the toolbar theme's resource id, and the colours are read from a
		// context wrapped in that theme.
		int toolbarTheme = ThemeUtils.resolveAttr(activity, R.attr.toolbar_theme);
		int active = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(activity, toolbarTheme));
		int inactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(activity, toolbarTheme), active);
		assertEquals(activity.getColor(R.color.on_primary), active);
		// OR-ing 0xff000000 makes inactive opaque. The equality then shows it keeps active's red,
		// green and blue, and assertNotEquals shows the two differ only in alpha.
		assertEquals(Color.rgb(Color.red(active), Color.green(active), Color.blue(active)), inactive | 0xff000000);
		assertNotEquals(active, inactive);
		assertEquals(activity.getColor(R.color.primary), ThemeUtils.getAttrColor(activity, R.attr.colorPrimary));
	}
}
