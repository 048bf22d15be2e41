package com.mivorio.dev137436.app445421;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out, and no more: it runs the services that
 * the app starts, connects bindings to the real service objects, and gives the device's audio
 * output (ShadowMediaPlayer) media info for each address. Used by the start and the job tests.
 */
public final class Host {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	private Host() {
	}

	/** Forgets the services of an earlier test: each Robolectric test has a new application. */
	public static void reset() {
		services.clear();
	}

	/** The running instance of a (non-intent) service, created when it is not running yet. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			idle();
		}
		return (T) controller.get();
	}

	/** Lets a later bindService to the given service connect to its real binder. */
	public static void bind(Class<? extends Service> type) {
		Service service = service(type);
		Intent intent = new Intent(application(), type);
		shadowOf(application()).setComponentNameAndServiceForBindService(
				new ComponentName(application(), type), service.onBind(intent));
	}

	/** Runs every service started so far, in order, as the system would, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		idle();
		while ((intent = shadowOf(application()).getNextStartedService()) != null) {
			Class<? extends Service> type;
			try {
				type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				service(type);
				((ServiceController<Service>) services.get(type)).withIntent(intent).startCommand(0, 1);
			}
			idle();
		}
	}

	/** Gives the device's audio output the media at these addresses: a track of the given length. */
	public static void addMedia(int durationMillis, String... uris) {
		for (String uri : uris) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}
}
