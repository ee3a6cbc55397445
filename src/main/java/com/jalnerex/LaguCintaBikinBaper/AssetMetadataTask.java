/*
 * doInBackground reads the tags into a TrackInfo, or null if anything fails, and onPostExecute
 * hands that value, null included, to the callback given to the constructor.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track shipped in the assets; the descriptor is closed when done
public class AssetMetadataTask extends TrackInfoTask<TrackInfo> {
	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... files) {
		// Start offset and length pick this track's bytes out of the packed asset file, so only
		// that range is read.
		try (AssetFileDescriptor file = (AssetFileDescriptor) files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
