package com.jalnerex.LaguCintaBikinBaper;

import android.app.Activity;
import android.widget.LinearLayout;

// Stands in for the ad service the screens show ads with: no ad package is used, so the ad space stays empty
public class AdLoader {
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void reset() {
	}
}
