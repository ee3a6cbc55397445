package com.jalnerex.LaguCintaBikinBaper;

import java.io.IOException;

/**
 * One callback for all three track-info tasks of a screen: a live stream's status (RemoteTrackInfoTask)
 * and the tags of an asset or remote file (AssetMetadataTask, RemoteInfoTask). Success hands on the
 * task's result, a live stream's StreamInfo or a file's TrackInfo; tags that could not be read arrive
 * as a failure.
 */
public interface FutureTaskListener extends RemoteTrackInfoTask.ResultListener, InfoCallback {
	void onFutureTaskSuccess(Object result);

	void onFutureTaskFailure(Exception e);

	void onFutureTaskCancelled();

	@Override
	default void onResult(StreamInfo info) {
		onFutureTaskSuccess(info);
	}

	@Override
	default void onTrackInfo(TrackInfo info) {
		if (info == null) {
			onFutureTaskFailure(new IOException("The track's tags could not be read"));
		} else {
			onFutureTaskSuccess(info);
		}
	}
}
