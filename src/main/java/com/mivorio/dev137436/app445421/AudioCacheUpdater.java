/*
 * Records a finished download in a cache file on the worker thread of a foreground IntentService.
 * It prefers the map registered under the file's name, so a map already in memory gets the change.
 * Otherwise it reads the file into a new map, or starts from an empty one when no file exists. The
 * setters then give the key its path, cached flag and DOWNLOADED state, and the whole map is
 * written back. The reply carries every extra of the request.
 */
package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (extras KEY and PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has in use: in the map registered
 * under that name, else in the one read from the file, and writes the map to the file. Answers
 * with a SAVED, CANCELLED (the service was stopped) or ERROR broadcast carrying the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Volatile because onDestroy sets it on the main thread. It is checked once, before any
	 * change, so a stopped service leaves the file untouched.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it has to enter the foreground at once.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A request with any other action is dropped, and no reply is broadcast.
		if (!"com.mivorio.dev137436.app445421.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.PATH");
		String result = "CANCELLED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				// The new map has no listeners, so its setters notify nobody. Loading it still
				// evicts past capacity and deletes those files, just as the live map would.
				cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), null);
				if (file.exists()) {
					cacheMap.load(file);
				}
			}
			if (!cancelled) {
				// setPath runs first, so the record has its file name before it is marked cached
				// and DOWNLOADED. For a new key it also creates the record.
				cacheMap.setPath(key, path);
				cacheMap.setCached(key, true);
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				cacheMap.save(file);
				result = "SAVED";
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev137436.app445421.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra returns KEY, PATH, AUDIO_CACHE_FILENAME and any autoplay extras
		// without this service having to read them.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
