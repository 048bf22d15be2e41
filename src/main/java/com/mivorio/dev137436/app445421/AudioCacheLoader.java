/*
 * Runs one request at a time on the IntentService worker thread. It builds an empty map with the
 * service's capacity and no delete listener, and fills it from the file. Unless onDestroy has
 * raised the cancelled flag, it hands the map to AudioCacheService, then reports the outcome by a
 * local broadcast whose action ends in the result name. The MERGE_AND_DELETE flag is only echoed
 * back.
 */
package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named by the FILENAME extra into a new AudioCacheMap and
 * registers it with AudioCacheService under that name. Answers with a LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped) or ERROR broadcast carrying FILENAME and the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile. Once
	 * it is set, a load that completes is reported CANCELLED and is not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");
		File file = getFileStreamPath(filename);
		// This default covers a missing file: then no map is built or registered.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), null);
				cacheMap.load(file);
				if (cancelled) {
					result = "CANCELLED";
				}
				else {
					AudioCacheService.putCacheMap(filename, cacheMap);
					result = "LOADED";
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// The action is the fixed prefix plus the result, for example
		// ...AudioCacheLoader.broadcast.LOADED, so a receiver can filter on each outcome
		// separately.
		Intent broadcast = new Intent("com.mivorio.dev137436.app445421.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
