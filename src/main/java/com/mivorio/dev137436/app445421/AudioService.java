package com.mivorio.dev137436.app445421;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
