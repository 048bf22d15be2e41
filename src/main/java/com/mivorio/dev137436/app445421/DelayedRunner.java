/*
 * Repeats a task on the main looper through a Runnable that posts itself again, with the started
 * flag deciding whether each tick runs and schedules the next one.
 */
package com.mivorio.dev137436.app445421;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
final class DelayedRunner {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	/**
	 * tick checks this before running. A tick still posted after stop does nothing and ends the
	 * chain, as when the task itself calls stop and tick then posts itself once more.
	 */
	private boolean started;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (started) {
				task.run();
				// Posting after the task means each wait starts when the task ends, so the period
				// is the interval plus the task's run time.
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	DelayedRunner(Runnable task) {
		this.task = task;
	}

	/** The first run comes one interval after the start; a second start does nothing. */
	void start() {
		if (!started) {
			started = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}
}
