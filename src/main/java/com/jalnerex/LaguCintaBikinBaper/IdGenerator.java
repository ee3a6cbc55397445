package com.jalnerex.LaguCintaBikinBaper;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes that differ within the process, so PendingIntents do not replace each other's extras
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		// Starts at 1 and is unique across threads until the int wraps.
		return lastId.incrementAndGet();
	}
}
