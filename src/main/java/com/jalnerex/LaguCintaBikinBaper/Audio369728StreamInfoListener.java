/*
 * Hands lookup outcomes for item2 to Audio369728: results go to showTrackInfo, and only error
 * codes -3 and -1 keep their HTML in lastBadHtml.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369728StreamInfoListener implements RemoteTrackInfoTask.ResultListener {
	final Audio369728 outer;
	final AudioItem item2;

	Audio369728StreamInfoListener(final Audio369728 audio, final AudioItem audioItem) {
		outer = audio;
		item2 = audioItem;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		outer.showTrackInfo(item2, info);
	}

	@Override
	public final void onError(final String html, final int result) {
		if (result == -3 || result == -1)
			outer.lastBadHtml = html;
	}
}
