/*
 * Gives out increasing int request codes from one counter shared by the whole process.
 */
package com.mivorio.dev137436.app445421;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents built for different purposes never share one.
 */
final class RequestIds {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestIds() {
	}

	/** @return a request code not given out before in this process */
	static int next() {
		// incrementAndGet is atomic, so two threads asking at once get different codes. The
		// counter starts at 0, so the first code is 1.
		return last.incrementAndGet();
	}
}
