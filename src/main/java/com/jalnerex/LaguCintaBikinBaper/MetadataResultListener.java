/*
 * Result listener for a remote track info task that hands a successful StreamInfo, together with
 * the bound audio item, to the activity's showTrackInfo.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class MetadataResultListener implements RemoteTrackInfoTask.ResultListener {
	
	final Audio369705 activity;
	final AudioItem audioItem;
	
	MetadataResultListener(Audio369705 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		activity.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int taskState) {
		// Keep the message only for these two task states.
		if (taskState == -3 || taskState == -1) {
			// Errors in any other state leave the earlier lastTrackInfoHtml unchanged.
			activity.lastTrackInfoHtml = errorMessage;
		}
	}
}
