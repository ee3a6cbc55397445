package com.jalnerex.LaguCintaBikinBaper;

import android.content.Context;

// The app's name for share and now-playing texts: the screens resolve its resource id once and read the text when needed
public class AppStyle {
	/**
	 * The context is not used; the id is always R.string.app_name.
	 */
	public static int getSourceId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int sourceId) {
		return context.getString(sourceId);
	}
}
