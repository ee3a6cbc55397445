package com.jalnerex.LaguCintaBikinBaper;

import android.os.Handler;
import android.os.Looper;

// Runs a tick on the main thread every half second between start() and stop(); the screens blink their time view with it while paused
public class BlinkTimer {
	static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The tick re-posts itself after it runs, so it keeps going until stop().
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// Removing the tick first means repeated start() calls never run two chains. The first
		// tick comes half a second after start.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, PERIOD_MS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
