/*
 * Reads title, artist, album and year off the main thread and hands the TrackInfo, or null, to the
 * callback.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote audio file by its URL
public class RemoteInfoTask extends TrackInfoTask<TrackInfo> {
	private final InfoCallback callback;

	public RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... urls) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			// Takes the URL as the first argument; the empty header map sends no extra request
			// headers.
			retriever.setDataSource((String) urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (IOException | RuntimeException e) {
			// Any failure gives null, so callbacks must accept null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
