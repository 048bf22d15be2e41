/*
 * Turns a playback position in milliseconds into a minutes-and-seconds string.
 */
package com.mivorio.dev137436.app445421;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * @param ms position in milliseconds
	 * @return minutes and seconds as "m:ss", for example 75000 gives "1:15"
	 */
	static String format(int ms) {
		int seconds = ms / 1000;
		// Minutes are not folded into hours: 3725000 gives "62:05". Leftover milliseconds are cut
		// off by integer division, so 75999 still gives "1:15".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
