/*
 * Drives AudioCacheService end to end under Robolectric. A local StationServer, proxied for the
 * whole JVM, answers the downloads. Started services are run one at a time from the shadow
 * application's queue, and a local receiver records every cache and downloader broadcast. Several
 * services cooperate through start intents, so a test advances with runNext or runAll and then
 * checks service state, files and the recorded actions. The tests cover downloads, foreground
 * state, cancelling, deleting, saving and loading cache files, and merging a screen's own cache
 * file.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import station.StationServer;

/** The cache jobs, asked for with intents to AudioCacheService as the screens' fallback paths do. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra. The recorder strips it, so actions read as
	 * "AudioCache.broadcast.DOWNLOADED".
	 */
	private static final String P = "com.mivorio.dev137436.app445421.";
	private static final String A1 = "http://files.example/a1.mp3";
	/**
	 * Served as text/html, which makes its download the error case.
	 */
	private static final String PAGE = "http://files.example/page.mp3";
	/**
	 * Answered by the station that setUp gives the StationServer, not by putFile, so its download
	 * keeps running long enough to be cancelled.
	 */
	private static final String STREAM = "http://radio.example/stream";
	/**
	 * CURRENT, LEGACY and OTHER are the cache file names passed to switchCache and requestLoad.
	 * tearDown clears all three from the registry.
	 */
	private static final String CURRENT = "audio_cache.dat";
	private static final String LEGACY = "Radio87735_cache.dat";
	private static final String OTHER = "other.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private StationServer server;
	private ServiceController<AudioCacheService> cache;
	private AudioCacheService service;
	/**
	 * Goes up with each start command, so each command gets its own id as it would from the
	 * platform.
	 */
	private int startId;
	/**
	 * Broadcast actions without the prefix, in the order they arrived.
	 */
	private final List<String> actions = new ArrayList<>();
	/**
	 * The download notification as it stood at the last PROGRESS broadcast.
	 */
	private Notification progressNotification;

	/** Registered after the service's own receivers, so it sees each broadcast once the service has handled it. */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			actions.add(intent.getAction().substring(P.length()));
			if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
				// Read at each PROGRESS broadcast, so the field holds what the notification showed
				// for the latest progress step.
				NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		// With mounted external storage, the service can use its cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the server pick any free port.
		server = new StationServer(Collections.singletonList(new StationServer.Station("radio.example", "Radio", "Song")), null).start(0);
		server.proxyThisJvm();
		// 40000 bytes, the size that the download test checks in the file and the progress
		// notification.
		server.putFile("files.example", "/a1.mp3", new byte[40000], "audio/mpeg");
		server.putFile("files.example", "/page.mp3", "<html><body>Moved</body></html>".getBytes(), "text/html");
	}

	@After
	public void tearDown() {
		server.close();
		// LocalBroadcastManager and the map registry are static: leave nothing behind for the next test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		if (cache != null) {
			// Destroying the service ends it, so its receivers do not reach the next test.
			cache.destroy();
		}
		for (String filename : new String[] {CURRENT, LEGACY, OTHER}) {
			// Putting null drops the map stored under that file name.
			AudioCacheService.putCacheMap(filename, null);
		}
	}

	private Intent cacheIntent(String action, String uri) {
		// Explicit intent to AudioCacheService. The uri may be null for commands that need none,
		// such as START or SAVE_CACHE.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	/** The host's part: runs the next started service as the platform would. False when none is left. */
	private boolean runNext() throws Exception {
		// Idling first runs posted work, so any service it starts is queued before the next one is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		// The class comes from the intent's component, so any service the code under test starts
		// can be run.
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		if (type == AudioCacheService.class) {
			// One controller serves the whole test, as the platform keeps one running service for
			// all its start commands.
			if (cache == null) {
				cache = Robolectric.buildService(AudioCacheService.class, intent).create();
				service = cache.get();
				IntentFilter filter = new IntentFilter();
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
					filter.addAction(P + "AudioCache.broadcast." + action);
				}
				filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
				filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
				// Registered after create, so the receivers the service sets up there come first
				// for each broadcast.
				LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
			}
			cache.withIntent(intent).startCommand(0, ++startId);
		} else {
			// Other services, such as the downloader or the saver, live through create, one intent
			// and destroy on this thread.
			Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		}
		// Idles again to deliver the broadcasts this step posted.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private void runAll() throws Exception {
		while (runNext()) {
		}
	}

	/** Runs started services and the main looper until done holds (background threads finish their part meanwhile). */
	private void waitFor(BooleanSupplier done) throws Exception {
		// At most 500 rounds of about 10 ms each, roughly five seconds, before the assertion
		// fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			runAll();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private File cachedFile(String key) {
		// Where the service keeps, or would keep, the file for key.
		return new File(service.getCacheDirectory(), service.getFileName(key));
	}

	@Test
	public void downloadCachesTheFileShowsProgressAndStartsAutoplay() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY asks the service to send the PendingIntent once the file is cached.
		app.startService(cacheIntent("DOWNLOAD", A1).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		runAll();

		CacheItem item = service.getItem(A1);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(40000, cachedFile(A1).length());
		assertTrue(actions.indexOf("AudioCache.broadcast.DOWNLOADING") >= 0);
		assertTrue(actions.indexOf("AudioCache.broadcast.DOWNLOADING") < actions.indexOf("AudioCache.broadcast.DOWNLOADED"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The autoplay broadcast is the last one sent, so it comes after the download is done.
		assertEquals("test.AUTOPLAY", sent.get(sent.size() - 1).getAction());
		// Maximum and progress are both 40000: the full file size, seen at the final step.
		assertEquals(40000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(40000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(item.fileName, progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Foreground ends once nothing is left to download.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked for again, the cached file is answered at once: nothing to download, nothing in the foreground.
		app.startService(cacheIntent("DOWNLOAD", A1));
		runAll();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void foregroundEndsOnlyWithTheLastDownloadAndAnHtmlAnswerIsAnError() throws Exception {
		app.startService(cacheIntent("DOWNLOAD", A1));
		app.startService(cacheIntent("DOWNLOAD", PAGE));
		for (int i = 0; i < 3; i++) {
			runNext(); // both requests, then the download of A1
		}
		// A1 is cached while PAGE still waits, so the service must stay in the foreground.
		assertTrue(service.isInCache(A1));
		assertTrue(service.isPending(PAGE));
		assertFalse(shadowOf(service).isForegroundStopped());

		runNext(); // the download of PAGE, answered with text/html
		// The html answer becomes an error. It leaves no file and is no longer pending, and with
		// nothing left the foreground ends.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(PAGE).state);
		assertFalse(service.isInCache(PAGE));
		assertFalse(cachedFile(PAGE).exists());
		assertTrue(actions.contains("AudioCache.broadcast.ERROR"));
		assertFalse(service.isPending(PAGE));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		app.startService(cacheIntent("DOWNLOAD", STREAM));
		// Handles only the DOWNLOAD command, which queues the FileDownloader start.
		runNext();
		// The downloader's worker thread runs it, as on a device (the controller's startCommand would run it
		// here); the stream takes about 0.8 s.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, null).create();
		// Calling onStartCommand, unlike the controller, hands the intent to the service's real
		// worker thread.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Meanwhile waitFor's runAll delivers the downloader's broadcasts to the cache service.
		waitFor(() -> service.getItem(STREAM).state == CacheItem.CacheState.DOWNLOADING);

		// cancelDownload starts FileDownloader with a cancel intent, taken from the queue below.
		service.cancelDownload(STREAM);
		Intent cancel = shadowOf(app).getNextStartedService();
		// The cancel arrives while the first intent is still running on the worker.
		downloader.get().onStartCommand(cancel, 0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy(); // as the platform does after stopSelf, dropping the cancel intent queued behind the download
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("IntentService[FileDownloader]")) {
				// Joining the worker thread, named after the IntentService, waits up to ten
				// seconds for the download loop to end.
				thread.join(10000); // the download has stopped
			}
		}
		runAll();
		// Exactly one CANCELLED, even though the cancel intent is handled again below.
		assertEquals(1, Collections.frequency(actions, "FileDownloader.broadcast.CANCELLED"));
		// Handed to onHandleIntent, as a queue that goes on does, a cancel request is no download.
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent().destroy();
		runAll();

		// The download ends as CANCELLED, not ERROR: no file, not pending, and the foreground has
		// ended.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(STREAM).state);
		assertFalse(service.isInCache(STREAM));
		assertFalse(cachedFile(STREAM).exists());
		assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));
		assertFalse(service.isPending(STREAM));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(actions.contains("AudioCache.broadcast.ERROR"));

		// Without extras, a cancel request cancels whatever runs.
		IntentServiceController<FileDownloader> idle = Robolectric.buildIntentService(FileDownloader.class, null).create();
		idle.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
		assertTrue(shadowOf(idle.get()).isStoppedBySelf());
		idle.destroy();
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		app.startService(cacheIntent("DOWNLOAD", A1));
		runAll();
		File file = cachedFile(A1);
		assertTrue(file.exists());

		app.startService(cacheIntent("DELETE", A1));
		// The deletion finishes on another thread, so the test waits for the DELETED broadcast.
		waitFor(() -> actions.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isInCache(A1));
		// After deletion the entry stays in the map, back in the READY state.
		assertEquals(CacheItem.CacheState.READY, service.getItem(A1).state);
	}

	@Test
	public void saveCacheWritesOnlyWhenChangedAndLoadCacheReadsItBack() throws Exception {
		// START with no uri only brings the service up.
		app.startService(cacheIntent("START", null));
		runAll();
		// Switching to CURRENT may ask for a load, which runAll handles and which finds no file.
		service.switchCache(CURRENT);
		runAll(); // no file yet
		// These changes make the next ONLY_IF_CHANGED save write the map.
		service.setItemFlag(A1, true);
		service.setItemProgressStatus(A1, 5, CacheItem.CacheState.PAUSED);

		Intent save = cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true);
		app.startService(save);
		runAll();
		assertTrue(actions.contains("AudioCache.broadcast.SAVED"));
		assertTrue(app.getFileStreamPath(CURRENT).exists());

		app.startService(save);
		// runNext handles only the command. With nothing changed since the save, no saver is
		// queued after it.
		runNext();
		assertNull("nothing changed since the save", shadowOf(app).getNextStartedService());

		Thread.sleep(5);
		service.setItemStatus(A1, CacheItem.CacheState.PLAYING);
		app.startService(save);
		runNext();
		// After a change, the command queues AudioCacheSaver, which runAll then runs.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		runAll();

		// A new service (the app started again) loads the file, then takes it on binding.
		cache.destroy();
		cache = null;
		// Clears the registry, so the map has to come back from the file.
		AudioCacheService.putCacheMap(CURRENT, null);
		app.startService(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", CURRENT));
		runAll();
		// switchCache takes the map that LOAD_CACHE stored under CURRENT without starting another
		// load.
		service.switchCache(CURRENT);
		assertNull("the loaded map is taken without loading again", shadowOf(app).getNextStartedService());
		CacheItem item = service.getItem(A1);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.PLAYING, item.state);
	}

	@Test
	public void requestLoadMergesTheScreensOwnCacheFileAndSwitchCacheKeepsFilesApart() throws Exception {
		// Builds a screen's own cache file, with A1 marked cached at its generated path but no
		// file actually there.
		AudioCacheMap legacy = new AudioCacheMap(8, null);
		legacy.setPath(A1, legacy.createFilePath(A1));
		legacy.setCached(A1, true);
		legacy.save(app.getFileStreamPath(LEGACY));
		app.startService(cacheIntent("START", null));
		runAll();
		service.switchCache(CURRENT);
		runAll();
		// An entry that only CURRENT has, used to check that the merge keeps it.
		service.setItemStatus(STREAM, CacheItem.CacheState.PAUSED);

		service.requestLoad(LEGACY);
		// The merged file is deleted, which waitFor takes as the sign that the merge is done.
		waitFor(() -> !app.getFileStreamPath(LEGACY).exists());
		assertTrue(actions.contains("AudioCache.broadcast.LOADED"));
		assertTrue(service.isInCache(A1));
		assertEquals(CacheItem.CacheState.PAUSED, service.getItem(STREAM).state);
		service.requestLoad(LEGACY);
		assertNull("a merged file is not asked for again", shadowOf(app).getNextStartedService());

		// A1's file is not there yet: its download is asked for, and finishes once OTHER is the current file,
		// so the updater records it in CURRENT.
		app.startService(cacheIntent("DOWNLOAD", A1));
		// Handles only the command, leaving the download queued.
		runNext();
		// Switches files before the download runs, so the download finishes while OTHER is
		// current.
		service.switchCache(OTHER);
		runAll();
		// OTHER does not hold A1, yet the download was still written to CURRENT's file.
		assertFalse(service.isLoaded(A1));
		assertTrue(app.getFileStreamPath(CURRENT).exists());
		assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
		service.switchCache(CURRENT);
		// Back on CURRENT, A1 shows as downloaded and its file exists.
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(A1).state);
		assertTrue(new File(service.getFilePath(A1)).exists());
	}
}
