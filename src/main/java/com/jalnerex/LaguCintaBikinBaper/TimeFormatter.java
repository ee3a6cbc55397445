package com.jalnerex.LaguCintaBikinBaper;

import java.util.Locale;

// Formats a playback position or duration for the player's time views
public class TimeFormatter {
	// Milliseconds as "m:ss", e.g. 0 -> "0:00", 65000 -> "1:05", 3723000 -> "62:03"
	public static String format(int millis) {
		// Negative input counts as 0. Part-seconds are dropped, so 1999 -> "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		// Locale.US keeps ASCII digits whatever the device locale.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
