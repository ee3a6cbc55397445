package com.jalnerex.LaguCintaBikinBaper;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page of a live stream's server. The page is the one a Shoutcast v1 server
 * gives at /7.html on the stream's host and port: one line of seven comma-separated values in an
 * HTML body,
 *   <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 * e.g. "12,1,40,100,9,128,Artist - Song, live". The first six are whole numbers (STREAMSTATUS 1
 * while a source is streaming); the song title is the rest of the line and may hold commas.
 *
 * The listener gets onResult on the main thread. When no StreamInfo could be read it first gets
 * onError with the stream's URL and one of the codes below, then onResult(StreamInfo.empty()).
 */
public class RemoteTrackInfoTask extends TrackInfoTask<StreamInfo> {
	// The server answered, but not with a status page of the form above
	public static final int ERROR_PARSE = -1;
	// The server could not be reached or the connection broke
	public static final int ERROR_NETWORK = -2;
	// The server answered with an HTTP status other than 200 (no status page there)
	public static final int ERROR_HTTP = -3;

	public interface ResultListener {
		void onResult(StreamInfo info);

		// url is the stream's address, which a screen keeps to skip a page known to fail; a listener that keeps none leaves this out
		default void onError(String url, int code) {
		}
	}

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public RemoteTrackInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(Object... urls) {
		// This is set on the worker thread and read in onPostExecute; AsyncTask makes the
		// background writes visible there.
		url = (String) urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers give the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// getResponseCode() opens the connection, so an unreachable server ends as
				// ERROR_NETWORK.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return null;
				}
				StreamInfo info = parse(read(connection.getInputStream()));
				if (info == null) {
					errorCode = ERROR_PARSE;
				} else {
					// Only a page that parses costs this second connection, to the stream itself.
					info.name = serverName(stream);
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			listener.onError(url, errorCode);
			// The listener always gets onResult, even after onError.
			info = StreamInfo.empty();
		}
		listener.onResult(info);
	}

	// The StreamInfo of a status page, null when the page is not of that form
	static StreamInfo parse(String page) {
		// fromHtml drops the tags and decodes entities. The limit of 7 keeps any commas inside the
		// title, so "...,128,Artist - Song, live" gives "Artist - Song, live".
		String[] values = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The arguments go in StreamInfo's order, not the page's: STREAMSTATUS, CURRENTLISTENERS,
		// UNIQUELISTENERS, PEAKLISTENERS, MAXLISTENERS, BITRATE, then SONGTITLE.
		return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], values[6].trim());
	}

	// The name a Shoutcast or Icecast server announces in the icy-name header of the stream itself;
	// only the headers are read. "" when there is none or the stream cannot be reached
	private static String serverName(URL stream) {
		try {
			HttpURLConnection connection = (HttpURLConnection) stream.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				// getHeaderField opens the connection and returns once the headers are in, without
				// reading the body.
				String name = connection.getHeaderField("icy-name");
				return name != null ? name.trim() : "";
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
