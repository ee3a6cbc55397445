package com.jalnerex.LaguCintaBikinBaper;

import android.os.AsyncTask;

/**
 * The type every track-info lookup of the screens shares: a background task that reads from its
 * parameter (an asset file or a URL) and hands its result to its callback on the main thread.
 * The screens keep the running one in a field so that cancel(true) can stop it; a cancelled task
 * calls no callback. The parameter is taken as an Object, so that execute(uri), execute(new
 * String[] {uri}) and execute(afd) all reach the task, also through a field of this type.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
	// A tags callback that takes the tags one by one: all null when they could not be read
	public interface TrackInfoListener extends InfoCallback {
		void onTrackInfoLoaded(String title, String album, String artist, String year);

		@Override
		default void onTrackInfo(TrackInfo info) {
			if (info == null) onTrackInfoLoaded(null, null, null, null);
			else onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
		}
	}

	// A live stream's callback that takes its StreamInfo as it comes
	public interface Listener extends RemoteTrackInfoTask.ResultListener {
		void onTrackInfo(StreamInfo info);

		@Override
		default void onResult(StreamInfo info) {
			onTrackInfo(info);
		}
	}
}
