/*
 * Tests the Radio87735 screen under Robolectric with Host's ManagedDialogs shadow, so the
 * activity's managed dialogs behave as they do on a device. Each test starts the stations,
 * launches the screen through Host so that its playback binding and started services work, and
 * closes both afterwards. The tests click rows, buttons and menu items, then call
 * Host.runStartedServices so the queued intents reach AudioService or the playlist manager before
 * the views are checked. Helpers find rows through the RecyclerView's layout manager and read text
 * from views and dialogs.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

/** The jobs of the screen Radio87735, run from its start as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Radio87735Test {
	private StationServer server;
	private ActivityController<Radio87735> controller;
	/**
	 * Replaced after recreate, because the controller then holds a new activity.
	 */
	private Radio87735 screen;

	@Before
	public void open() throws Exception {
		// Started before launch, because launch runs the services the screen starts, and they
		// fetch the station lists from this server.
		server = Host.startStations();
		controller = Host.launch(Radio87735.class);
		screen = controller.get();
	}

	@After
	public void close() {
		server.close();
		// The server closes first, then the screen and its services.
		Host.close(controller);
	}

	@Test
	public void opensWithTitleStationsControlsAndNoAd() {
		assertEquals("Radio Stations", screen.getTitle().toString());
		// The station playlist (.pls) came through the playlist manager, expanded into its stream.
		AudioListAdapter stations = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Three rows, and the first holds the stream address rather than the station list it was
		// given as.
		assertEquals(3, stations.getItemCount());
		assertEquals("http://jazz.radio.example/stream", stations.getItem(0).uri);
		assertEquals("Jazz Radio", rowTitle(0));
		assertEquals("Blues Radio", rowTitle(1));
		assertEquals("Folk Radio", rowTitle(2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
		// The time shows 0:00 before anything has played.
		assertEquals("0:00", text(R.id.time_current));
		LinearLayout ad = screen.findViewById(R.id.contentAdLayout);
		assertEquals(0, ad.getChildCount());
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void tapPlaysPausesResumesAndStops() {
		row(0).performClick();
		// The row click only queues a start of AudioService; runStartedServices delivers it.
		Host.runStartedServices();
		AudioService player = Host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("http://jazz.radio.example/stream", player.getCurrentItem().uri);
		assertEquals("Jazz Radio", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Moving the main looper on by 3500 ms shows 0:03, so the display counts whole seconds,
		// rounded down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		Host.runStartedServices();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.play).performClick();
		Host.runStartedServices();
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.stop).performClick();
		Host.runStartedServices();
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping clears the track title.
		assertEquals("", text(R.id.track_title));

		row(1).performClick();
		Host.runStartedServices();
		assertEquals("Blues Radio", text(R.id.track_title));
		// The stop menu item shares the id R.id.stop with the button and has the same effect.
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.runStartedServices();
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void optionsMenuRefreshesAndStoresModes() {
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		final List<String> statuses = new ArrayList<>();
		// Records every new value written to the manager's preferences, which gives the order of
		// its statuses.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(prefs.getString(key, null));
		screen.getSharedPreferences("com.mivorio.dev137436.app445421.Radio87735.PlaylistManager", 0)
				.registerOnSharedPreferenceChangeListener(listener);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the expansion runs, and collapses
		// once it has been saved.
		assertTrue(refresh.isActionViewExpanded());
		Host.runStartedServices();
		assertEquals("[EXPANDING, EXPANDED, SAVING, SAVED]", statuses.toString());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Jazz Radio", rowTitle(0));

		SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev137436.app445421.AudioActivity", 0);
		String[] repeat = {"OFF", "ONE_TRACK", "ALL_TRACKS"};
		int[] repeatItems = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
		for (int i = 0; i < 3; i++) {
			shadowOf(screen).clickMenuItem(repeatItems[i]);
			assertEquals(repeat[i], modes.getString("REPEAT_MODE", null));
		}
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		// The indicators step on from the mode in force.
		for (String mode : new String[] {"OFF", "ONE_TRACK", "ALL_TRACKS"}) {
			// The last menu choice was ALL_TRACKS, so the taps go round: OFF, ONE_TRACK,
			// ALL_TRACKS.
			tap(R.id.indicator_repeat);
			assertEquals(mode, modes.getString("REPEAT_MODE", null));
		}
		for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL"}) {
			// The last menu choice was SEQUENTIAL, so the first tap gives SHUFFLE and the second
			// gives SEQUENTIAL again.
			tap(R.id.indicator_shuffle);
			assertEquals(mode, modes.getString("PLAYLIST_MODE", null));
		}

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Nothing has played in this test, so there is no current track to go to.
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsStationStatsAndRemembersABadPage() throws Exception {
		Dialog info = trackInfo(0);
		assertEquals("Jazz Radio\n\nLive on Jazz Radio", dialogText(info, R.id.title_text));
		// The stats come from the station server, which reports 0 listeners, a limit of 32 and 128
		// kbps.
		assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
				dialogText(info, R.id.shoutcast_text));
		assertEquals("Jazz around the clock", dialogText(info, R.id.description_text));

		// A page with no stats makes the lookup fail, and the dialog then hides the stats view.
		server.putFile("folk.radio.example", "/7.html", "<html><body>Folk Radio player</body></html>".getBytes(), "text/html");
		info = trackInfo(2);
		assertEquals("Folk Radio", dialogText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// Remembered: the station is not asked again, even once its page is good.
		server.putFile("folk.radio.example", "/7.html", "<html><body>1,1,1,32,1,128,Song</body></html>".getBytes(), "text/html");
		info = trackInfo(2);
		assertEquals("Folk Radio", dialogText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void rotationKeepsTrackInfoAndTitle() throws Exception {
		row(1).performClick();
		Host.runStartedServices();
		// Track info is opened for the row that is playing, so both the dialog and the track title
		// must survive the rotation.
		trackInfo(1);
		// recreate destroys and rebuilds the activity; the run that follows delivers anything the
		// new instance starts.
		controller.recreate();
		Host.runStartedServices();
		screen = controller.get();
		assertEquals("Radio Stations", screen.getTitle().toString());
		assertEquals("Blues Radio", text(R.id.track_title));
		// With ManagedDialogs, the framework restores the managed dialog for the new activity,
		// which is why it shows and belongs to the new screen.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(screen, info.getOwnerActivity());
		assertEquals("Blues Radio\n\nLive on Blues Radio", dialogText(info, R.id.title_text));
		assertTrue(dialogText(info, R.id.shoutcast_text).startsWith("Station is online\n"));
	}

	/** Long press on the row, Track info: the progress dialog while the lookup runs, then the track info dialog. */
	private Dialog trackInfo(int position) throws Exception {
		row(position).performLongClick();
		// Idled so that the menu opened by the long press is shown.
		Host.idle();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
		// Waits up to 10 s for the screen's lookup task when there is one; the idle that follows
		// lets its result reach the main thread, which closes the progress dialog and shows the
		// info.
		if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		Host.idle();
		assertFalse(progress.isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/** A tap on a view with this id: the screen's click listener tells its views apart by id. */
	private void tap(int id) {
		View view = new View(screen);
		view.setId(id);
		screen.onClick(view);
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// findViewByPosition only returns rows that have been laid out; after setup, rows 0 to 2
		// all are.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
