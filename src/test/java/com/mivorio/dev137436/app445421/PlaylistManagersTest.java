/*
 * Runs each screen's playlist manager through Host. The tests send LOAD and EXPAND intents, then
 * check the local broadcasts, the status the manager reports, and the playlist it holds. The two
 * managers use different accessor names, so the shared checks load and expand take them as method
 * references and suppliers. run collects each broadcast as the last segment of its action plus any
 * STATUS extra. Expansion runs against a StationServer this JVM is proxied to, while AudioService
 * waits on a PLAY for the container's id.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import station.StationServer;

/** Both playlist managers' jobs, run as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra keys use this prefix, which names no screen. The action prefixes built in load and
	 * expand do include the screen name.
	 */
	private static final String X = "com.mivorio.dev137436.app445421.PlaylistManager.extra.";
	private static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by run's receiver and cleared at the start of each run.
	 */
	private final List<String> sent = new ArrayList<>();

	@Test
	public void radio87735LoadsFreshStaleAndMissingFiles() throws IOException {
		load(Radio87735_PlaylistManager.class, "Radio87735", Radio87735_PlaylistManager::getLoadedPlaylist,
				() -> Radio87735_PlaylistManager.readStatus(app));
	}

	@Test
	public void radio87736LoadsFreshStaleAndMissingFiles() throws IOException {
		load(Radio87736_PlaylistManager.class, "Radio87736", Radio87736_PlaylistManager::getCurrentPlaylist,
				() -> Radio87736_PlaylistManager.getStatus(app));
	}

	@Test
	public void radio87735ExpandsItsStationPlaylistAndSaves() throws IOException {
		Playlist expanded = expand(Radio87735_PlaylistManager.class, "Radio87735", Radio87735_PlaylistManager::setLoadedPlaylist,
				Radio87735_PlaylistManager::getLoadedPlaylist, () -> Radio87735_PlaylistManager.readStatus(app),
				R.array.Radio87735_track_files, R.array.Radio87735_track_titles, R.array.Radio87735_track_descriptions, R.array.Radio87735_track_types);
		// The station playlist gave way to the stream that it lists.
		assertEquals("http://jazz.radio.example/stream", expanded.getItem(0).uri);
		assertEquals(AudioItem.Type.STREAM, expanded.getItem(0).type);
	}

	@Test
	public void radio87736ExpandsItsStreamsAndSaves() throws IOException {
		Playlist expanded = expand(Radio87736_PlaylistManager.class, "Radio87736", Radio87736_PlaylistManager::setCurrentPlaylist,
				Radio87736_PlaylistManager::getCurrentPlaylist, () -> Radio87736_PlaylistManager.getStatus(app),
				R.array.Radio87736_track_files, R.array.Radio87736_track_titles, R.array.Radio87736_track_descriptions, R.array.Radio87736_track_types);
		// Only the first address is checked here; expand has already checked the size, the player
		// and the saved file.
		assertEquals("http://rock.radio.example/stream", expanded.getItem(0).uri);
	}

	private void load(Class<?> manager, String screen, Supplier<Playlist> loaded, Supplier<PlaylistStatus> status) throws IOException {
		String prefix = "com.mivorio.dev137436.app445421." + screen + ".PlaylistManager.";
		String filename = screen + "_playlist.json";
		// Two stream items under the id screen + "/saved", so the id checked below shows that this
		// saved file was read back.
		Playlist playlist = new Playlist.PlaylistBuilder(screen + "/saved", "Saved").addTracks(new String[] { "http://a.radio.example/stream", "http://b.radio.example/stream" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "STREAM", "STREAM" }).build();
		new Playlist.PlaylistLoader(playlist).save(app, filename);
		File file = new File(app.getFilesDir(), filename);
		// The maximum age is one hour: a file changed within the hour loads, and an older one is
		// reported STALE.
		Intent intent = new Intent(prefix + "action.LOAD", null, app, manager).putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", HOUR);

		assertEquals("[PLAYLIST_LOADED]", run(prefix, intent).toString());
		assertEquals(PlaylistStatus.FRESH, status.get());
		assertEquals(playlist.id, loaded.get().id);
		assertEquals(2, loaded.get().size());

		// Backdated by 2 × 3600000 = 7200000 ms, which is over the 3600000 ms limit, so the same
		// intent now yields PLAYLIST_NOT_LOADED with STATUS STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * HOUR));
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(prefix, intent).toString());
		assertEquals(PlaylistStatus.STALE, status.get());

		// With the file gone, the manager reports NOT_FOUND.
		assertTrue(file.delete());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(prefix, intent).toString());
		assertEquals(PlaylistStatus.NOT_FOUND, status.get());
	}

	private Playlist expand(Class<?> manager, String screen, Consumer<Playlist> setSource, Supplier<Playlist> loaded,
			Supplier<PlaylistStatus> status, int files, int titles, int descriptions, int types) throws IOException {
		String prefix = "com.mivorio.dev137436.app445421." + screen + ".PlaylistManager.";
		String filename = screen + "_playlist.json";
		// As the screens do: an empty container with the playlist's name goes to the manager first.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = screen + "/radio_playlist";
		Playlist container = builder.build();
		// The manager is given the container before the intent, so the expanded playlist keeps the
		// container's id, as checked below.
		setSource.accept(container);
		// The arrays go as resource ids, not strings. SAVE_AFTER_EXPANDING makes the manager write
		// filename after expanding, which produces the second broadcast.
		Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(X + "FILES_RES_ID", files)
				.putExtra(X + "TITLES_RES_ID", titles).putExtra(X + "DESCRIPTIONS_RES_ID", descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", types).putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
		List<StationServer.Station> stations = new ArrayList<>();
		for (String uri : app.getResources().getStringArray(files)) {
			stations.add(new StationServer.Station(uri.split("/")[2], uri, "Song"));
			Host.addMedia(60000, "http://" + uri.split("/")[2] + "/stream");
		}
		// A PLAY from the download path waits for this playlist: the expanded one plays its first track.
		AudioService player = Host.service(AudioService.class);
		// startService only queues this PLAY; it runs inside run, in the same pass as the EXPAND.
		app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.mivorio.dev137436.app445421.extra.TRACK_INDEX", 0).putExtra("com.mivorio.dev137436.app445421.extra.PLAYLIST_ID", container.id));
		StationServer server = new StationServer(stations, null).start(0);
		// The server is closed in finally, so it stops even when an assertion fails.
		try {
			server.proxyThisJvm();
			// EXPANDED comes before SAVED, and neither carries a STATUS extra.
			assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(prefix, intent).toString());
			assertTrue(player.isPlaying());
			// The player plays the expanded playlist's first item, not the empty container it was
			// waiting on.
			assertEquals(loaded.get().getItem(0).uri, player.getCurrentItem().uri);
		} finally {
			server.close();
		}
		assertEquals(PlaylistStatus.SAVED, status.get());
		Playlist expanded = loaded.get();
		assertEquals(container.id, expanded.id);
		assertEquals(3, expanded.size());
		Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
		// A new loader reads the file back, so this checks that the save wrote the expanded items
		// and not the empty container.
		reader.open(app, filename);
		assertEquals(expanded.getItem(0).uri, reader.readPlaylist(app).getItem(0).uri);
		return expanded;
	}

	/** Starts the manager with the intent and returns its broadcasts: the action's last part and any STATUS. */
	private List<String> run(String prefix, Intent intent) {
		sent.clear();
		IntentFilter filter = new IntentFilter();
		for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent msg) {
				String status = msg.getStringExtra(X + "STATUS");
				// Keeps the part of the action after its last dot. For example, prefix +
				// "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
				// STALE".
				sent.add(msg.getAction().substring(msg.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		};
		// Registered before the service starts and unregistered only after runStartedServices has
		// idled the looper, so broadcasts posted to the main thread arrive inside that window.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		app.startService(intent);
		Host.runStartedServices();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// A copy, because the next run clears sent.
		return new ArrayList<>(sent);
	}
}
