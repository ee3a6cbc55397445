/*
 * Passes a resolved stream for the captured item to Audio369704.access$2900; onMessage keeps the
 * message in streamErrorMessage only for result codes -3 and -1 and returns early for any other
 * code.
 */
package com.jalnerex.LaguCintaBikinBaper;

final class Audio369704StreamInfoListener implements StreamResolver.ResultListener {
    final Audio369704 this$0;
    final AudioItem val$item;

    Audio369704StreamInfoListener(Audio369704 activity, AudioItem item) {
		super();
		this$0 = activity;
		val$item = item;
	}
    
    @Override
    public final void onMessage(String msg, int resultCode) {
    	if (resultCode != -3 && resultCode != -1) {
    		return;
    	}
    	
    	this$0.streamErrorMessage = msg;
    }


	@Override
	public final void onResult(StreamInfo info) {
		Audio369704.access$2900(this$0, val$item, info);
	}
}
