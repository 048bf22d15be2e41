/*
 * Runs as a foreground IntentService: onCreate posts the saving notification, then each request,
 * on the worker thread, looks up the map AudioCacheService registered under the filename and
 * writes it to the app's private file of that name. save holds the map's lock for the whole write,
 * so other threads' changes to that map wait until it ends. savingNotification is shared with
 * AudioCacheUpdater.
 */
package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under the FILENAME extra to the
 * app's private file of that name, and answers with a SAVED, CANCELLED (no map registered, or the
 * service was stopped) or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Set by onDestroy on the main thread and read on the worker thread. It is checked only before
	 * the save starts, so a save already under way still completes and reports SAVED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it has to enter the foreground at once.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
	}

	/** The foreground notification of a service that writes a cache file. */
	static Notification savingNotification(Context context) {
		// Posts on the "audio_cache" channel and is ongoing, so it stays in place while the
		// service is in the foreground.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// CANCELLED is the default, so an unregistered name and a stop before the save both report
		// it without touching the file.
		String result = "CANCELLED";
		if (cacheMap != null && !cancelled) {
			try {
				cacheMap.save(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev137436.app445421.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app445421.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
