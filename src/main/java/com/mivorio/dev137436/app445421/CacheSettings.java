/*
 * Reports whether the audio cache and its automatic downloads may be used, judged only by whether
 * external storage is mounted at the moment of the call.
 */
package com.mivorio.dev137436.app445421;

import android.os.Environment;

/**
 * When the audio cache is used. Its files live on the external storage (see AudioCacheMap), so
 * caching is on while that storage is mounted.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	public static boolean isEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Whether tracks left queued for download are fetched without being asked again. */
	public static boolean isAutoDownloadEnabled() {
		// Uses the same mount check, so automatic downloads switch on and off together with the
		// cache.
		return isEnabled();
	}
}
