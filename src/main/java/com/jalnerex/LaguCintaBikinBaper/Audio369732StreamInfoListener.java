/*
 * Forwards lookup outcomes for one item to Audio369732: a StreamInfo goes to loadTrackInfo, and
 * the HTML of an error coded -3 or -1 is stored in lastHtml.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369732StreamInfoListener implements RemoteTrackInfoTask.ResultListener {
	final Audio369732 activity;

	Audio369732StreamInfoListener(Audio369732 audio369732, AudioItem audioItem) {
		activity = audio369732;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) { activity.loadTrackInfo(item, streamInfo); }

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastHtml = html;
		}
	}

	final AudioItem item;
}
