package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

// Track info of a live stream on Audio369733, whose callbacks are its own named classes
@RunWith(RobolectricTestRunner.class)
public class StreamTrackInfoTest {
	/**
	 * Requests the status page has had; the handler runs on the server's thread.
	 */
	private int asked;
	private String page;

	// Dialog 3 looks up the item's info, then dialog 2 shows it
	private View showInfo(Audio369733 screen, Host host, AudioItem item) throws Exception {
		// the info dialog of the last lookup goes; Robolectric prepares a dialog only when it makes one
		screen.removeDialog(2);
		screen.trackInfoItem = item;
		screen.showDialog(3);
		host.run();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		return shadowOf(info).getView();
	}

	@Test
	public void showsTheServersStatusAndDoesNotAskAgainForAPageThatFailed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked++;
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// No page: a 404 with length -1, which means no response body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Host host = new Host();
			Audio369733 screen = Robolectric.buildActivity(Audio369733.class).setup().get();
			host.run();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

			// no status page: the item's own title, and the stream is not asked again
			for (int i = 0; i < 2; i++) {
				View view = showInfo(screen, host, new AudioItem(url, "Radio", "On air", "stream"));
				assertEquals("Radio", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
				assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
				// Still 1 on the second pass: a failed page is not fetched again for the same URL.
				assertEquals(1, asked);
			}

			page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
			// A new stream URL, so the earlier failure does not apply and the page is fetched.
			View view = showInfo(screen, host, new AudioItem(url + "2", "Radio", "On air", "stream"));
			String nl = System.getProperty("line.separator");
			// The item title, a blank line, then the song, joined with the platform line
			// separator.
			assertEquals("Radio" + nl + nl + "Artist - Song", ((TextView) view.findViewById(R.id.title_text)).getText().toString());
			String status = ((TextView) view.findViewById(R.id.shoutcast_text)).getText().toString();
			// The listener line is built from current 12 and unique 9.
			assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)) && status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		} finally {
			server.stop(0);
		}
	}
}
