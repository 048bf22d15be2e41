/*
 * Reads the user's playback type back from the default shared preferences under the key
 * PLAYBACK_TYPE. The class has a private constructor and only static members, so it is never
 * instantiated.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {
	static final String PLAYBACK_TYPE = "playback_type";

	private PodcastPreferences() {
	}

	/** @return the stored playback type, STREAM when none is stored */
	static PlaybackType getPlaybackType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name());
		// The stored string must be the exact name of a PlaybackType constant, because valueOf
		// throws IllegalArgumentException for any other text.
		return PlaybackType.valueOf(name);
	}
}
