/*
 * Keeps one service controller per service class for the current Robolectric application, so the
 * screens, the bindings and the tests all reach the same service instance. launch registers
 * AudioService's real binder before the activity is set up, then runs whatever the screen started.
 * runStartedServices takes queued start intents from the application's shadow in order and idles
 * the main looper after each one, so work a service posts, or services it starts, are handled in
 * the same call. close destroys the screen and every tracked service. startStations and addMedia
 * register media info with ShadowMediaPlayer so that players accept the station addresses.
 */
package com.mivorio.dev137436.app445421;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.content.res.Resources;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import station.StationServer;

/**
 * The part of the Android host that Robolectric leaves out, and no more: it runs the services that
 * the app starts, connects bindings to the real service objects, and gives the device's audio
 * output (ShadowMediaPlayer) media info for each address. Used by the start and the job tests.
 */
public final class Host {
	/**
	 * Keyed by service class, with at most one controller per class. It is cleared by close, and
	 * by service whenever the current application is not servicesApplication, so a controller from
	 * an earlier test is never reused.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** The application that the services belong to: each Robolectric test has a new one. */
	private static Application servicesApplication;

	private Host() {
	}

	/**
	 * Starts the station server stand-in with one station for each host in the screens' station
	 * arrays, points this JVM's HTTP proxy at it, and gives the audio output each station's stream.
	 */
	public static StationServer startStations() throws IOException {
		List<StationServer.Station> stations = new ArrayList<>();
		Set<String> hosts = new HashSet<>();
		Resources res = application().getResources();
		// Each screen's files and titles arrays are walked as pairs, so titles needs at least as
		// many entries as files.
		for (int[] ids : new int[][] {{R.array.Radio87735_track_files, R.array.Radio87735_track_titles},
				{R.array.Radio87736_track_files, R.array.Radio87736_track_titles}}) {
			String[] files = res.getStringArray(ids[0]);
			String[] titles = res.getStringArray(ids[1]);
			for (int i = 0; i < files.length; i++) {
				String host = Uri.parse(files[i]).getHost();
				// hosts.add returns false for a host already seen in either array, so a second
				// file on the same host adds no second station and no second media entry.
				if (hosts.add(host)) {
					stations.add(new StationServer.Station(host, titles[i], "Live on " + titles[i]));
					// Every station's /stream address gets a 600000 ms track, so the audio output
					// has media info for it.
					addMedia(600000, "http://" + host + "/stream");
				}
			}
		}
		StationServer server = new StationServer(stations, null).start(0);
		server.proxyThisJvm();
		return server;
	}

	/**
	 * Launches a screen as the device would: its binding to the playback service connected, and
	 * the services it starts run.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		// Registered before setup(), because setup runs the activity's create, start and resume,
		// and a bindService made there only finds a binder that is already registered.
		bind(AudioService.class);
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		// During setup Robolectric only queues the services the screen starts; they run here.
		runStartedServices();
		return controller;
	}

	/**
	 * Closes a screen as the device would, and ends the services it bound. LocalBroadcastManager
	 * is static: their receivers must not outlive the test.
	 */
	public static void close(ActivityController<? extends Activity> screen) {
		// Pause, stop, destroy in this order, as on a device, so the screen's teardown code runs
		// while its services still exist.
		screen.pause().stop().destroy();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// Emptied so that the next service() call builds new instances.
		services.clear();
	}

	/**
	 * The screens' dialogs are the activity's managed dialogs. Robolectric's ShadowActivity keeps
	 * them in a table of its own (prepared once, removeDialog not dismissing, none kept across a
	 * rotation); this lets the framework's own code run instead, as on a device.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The activity this shadow is attached to, filled in by Robolectric.
		 */
		@RealObject private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// @Direct runs Activity's own method and not this shadow's, so these overrides never
			// call themselves.
			return reflector(Framework.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void showDialog(int id) {
			reflector(Framework.class, activity).showDialog(id);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Framework.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Framework.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void showDialog(int id);
			@Direct void dismissDialog(int id);
			@Direct void removeDialog(int id);
		}
	}

	/** The running instance of a (non-intent) service, created when it is not running yet. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		// Compared by identity: a new test has a new Application, so controllers belonging to the
		// old one are dropped before the lookup.
		if (servicesApplication != application()) {
			services.clear();
			servicesApplication = application();
		}
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// Only create() runs here; startCommand is sent later by runStartedServices with the
			// start intent.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			// Idled so that anything onCreate posts to the main looper has run before the instance
			// is returned.
			idle();
		}
		return (T) controller.get();
	}

	/**
	 * Lets a later bindService to the given service connect to its real binder. Robolectric gives
	 * a binding the binder given for its intent (action, component, …), else the one given last.
	 */
	public static void bind(Class<? extends Service> type) {
		Service service = service(type);
		Intent intent = new Intent(application(), type);
		ComponentName component = new ComponentName(application(), type);
		// onBind is called on the same instance that service() returns, so a bound screen and the
		// test see one service.
		IBinder binder = service.onBind(intent);
		// Registered for this exact intent and, on the next line, for the component alone, so a
		// bindService with a different intent for the same component still gets this binder.
		shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
		shadowOf(application()).setComponentNameAndServiceForBindService(component, binder);
	}

	/** Runs every service started so far, in order, as the system would, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		// Idled first, so that startService calls still posted on the looper reach the queue.
		idle();
		// The loop runs until the queue is empty, so services started while another one runs are
		// handled in this same call.
		while ((intent = shadowOf(application()).getNextStartedService()) != null) {
			Class<? extends Service> type;
			try {
				type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(type)) {
				// An IntentService gets a new instance for each intent: created, given the intent,
				// destroyed. It is never stored in services.
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				// Makes sure a created controller exists; startCommand then always passes flags 0
				// and startId 1.
				service(type);
				((ServiceController<Service>) services.get(type)).withIntent(intent).startCommand(0, 1);
			}
			idle();
		}
	}

	/** Gives the device's audio output the media at these addresses: a track of the given length. */
	public static void addMedia(int durationMillis, String... uris) {
		for (String uri : uris) {
			// The second MediaInfo argument is the preparation delay, set to 0 ms, so preparing
			// finishes without waiting.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
		}
	}

	/**
	 * Runs the tasks that are due on the main looper now; delayed tasks stay queued.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Application application() {
		// Read on every call, because Robolectric replaces the application for each test.
		return RuntimeEnvironment.getApplication();
	}
}
