package com.jalnerex.LaguCintaBikinBaper;

// Receives the tags of an asset or remote file from AssetMetadataTask or RemoteInfoTask; null when they could not be read
public interface InfoCallback {
	/**
	 * Called from onPostExecute, so it runs on the main thread.
	 */
	void onTrackInfo(TrackInfo info);
}
