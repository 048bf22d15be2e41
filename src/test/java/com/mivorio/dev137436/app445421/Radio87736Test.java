/*
 * Drives the Radio87736 activity in Robolectric and checks what its views, menus and dialogs show
 * against the stations of a StationServer. Each test gets a fresh server and activity from
 * start(), and stop() closes both again. The helpers reach views by id, press them and then call
 * Host.runStartedServices before anything is asserted. Several tests follow the track info lookup
 * from a long press, through screen.trackInfoTask, to the dialog it fills.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** Radio87736's jobs, run from the start through Host against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Radio87736Test {
	/**
	 * Closed in stop() only after the activity has been closed.
	 */
	private StationServer server;
	private ActivityController<Radio87736> controller;
	private Radio87736 screen;

	@Before
	public void start() throws Exception {
		server = Host.startStations();
		controller = Host.launch(Radio87736.class);
		// Reassigned in rotationKeepsTheTrackInfoAndTheTitle, since recreate() puts a new
		// Radio87736 instance behind the same controller.
		screen = controller.get();
	}

	@After
	public void stop() {
		Host.close(controller);
		server.close();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * getChildAt counts only the children laid out now, so row(i) is the i-th station only while
	 * the list sits at its top; past the last laid-out child it gives null.
	 */
	private View row(int i) {
		return ((RecyclerView) view(R.id.recycler)).getChildAt(i);
	}

	/**
	 * Every press is followed by Host.runStartedServices, as the tests also do after a row click,
	 * before any assertion reads the controls.
	 */
	private void click(int id) {
		view(id).performClick();
		Host.runStartedServices();
	}

	/** A tap on a view with this id: the screen's click listener tells its views apart by id. */
	private void tap(int id) {
		// The view is never attached to the screen; only its id reaches onClick.
		View view = new View(screen);
		view.setId(id);
		screen.onClick(view);
	}

	private void menu(int id) {
		// Robolectric hands the item to the activity as a selection without opening the options
		// menu; R.id.stop serves both as the stop button and as a menu item.
		shadowOf(screen).clickMenuItem(id);
		Host.runStartedServices();
	}

	private void assertPlaying(boolean playing) {
		// Exactly one of play and pause shows and the other is GONE, not INVISIBLE: with playing
		// true, play must be GONE and pause VISIBLE.
		assertEquals(playing ? View.GONE : View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, view(R.id.pause).getVisibility());
	}

	@Test
	public void opensWithTheStations() {
		assertEquals("Live Streams", ((Toolbar) view(R.id.toolbar)).getTitle());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals("[Rock Radio, News Radio, Classic Radio]", titles.toString());
		assertPlaying(false);
		assertEquals(View.VISIBLE, view(R.id.stop).getVisibility());
		LinearLayout ad = (LinearLayout) view(R.id.contentAdLayout);
		// An empty ad layout passes, and so does a filled one that is hidden.
		assertTrue(ad.getChildCount() == 0 || ad.getVisibility() != View.VISIBLE);
	}

	@Test
	public void playsPausesAndStopsAStation() {
		row(1).performClick();
		Host.runStartedServices();
		assertEquals("News Radio", text(R.id.track_title));
		assertPlaying(true);
		// Three seconds of main looper time let the playback clock move off 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("0:00", text(R.id.time_current));
		click(R.id.pause);
		assertPlaying(false);
		click(R.id.play);
		assertPlaying(true);
		assertEquals("News Radio", text(R.id.track_title));
		click(R.id.stop);
		assertPlaying(false);
		// Stop, unlike pause, empties the title; play afterwards still starts playback again.
		assertEquals("", text(R.id.track_title));
		click(R.id.play);
		assertPlaying(true);
		menu(R.id.stop);
		assertPlaying(false);
		// The menu's stop item also resets the clock to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	/** How far the title's marquee has scrolled: TextView keeps it to itself. */
	private float marqueeScroll() {
		Object marquee = ReflectionHelpers.getField(view(R.id.track_title), "mMarquee");
		// Gives 0 while TextView has not yet created its marquee, e.g. before the title first
		// scrolls.
		return marquee != null ? ReflectionHelpers.<Float>getField(marquee, "mScroll") : 0;
	}

	/** Lets the time pass a frame at a time (idleFor alone would jump to its end in one step). */
	private static void passFrames(int millis) {
		// Steps are 50 ms each and round up: 1500 gives 30 steps, while 120 gives 3, so 150 ms
		// pass.
		for (int elapsed = 0; elapsed < millis; elapsed += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** On a narrow screen the now-playing title does not fit: it scrolls on while the clock ticks. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w240dp")
	public void aTitleThatDoesNotFitScrollsOnPastTheClocksTicks() {
		// Frames come as the clock is moved on, not ahead of it (a marquee asks for them forever).
		ShadowChoreographer.setPaused(true);
		// The w240dp qualifier leaves too little width for the title.
		row(1).performClick();
		Host.runStartedServices();
		passFrames(1500);
		// The baseline scroll and time are read only after 1500 ms, once the marquee has had time
		// to start.
		float scroll = marqueeScroll();
		String time = text(R.id.time_current);
		passFrames(2000);
		assertNotEquals(time, text(R.id.time_current));
		// Over the next 2000 ms the clock text must change and the marquee must move more than 30
		// pixels, so the clock's updates do not hold the scroll back.
		assertTrue(marqueeScroll() > scroll + 30);
		// The clock's room holds its longer texts on one line too.
		TextView clock = (TextView) view(R.id.time_current);
		// 120 * 60000 ms is two hours; 100 ms of frames let the new text lay out before the line
		// count is read.
		clock.setText(TimeFormat.format(120 * 60000));
		passFrames(100);
		assertEquals(1, clock.getLineCount());
	}

	@Test
	public void optionsMenuStoresTheModes() {
		// The modes are stored in the preferences file named after AudioActivity, not after this
		// screen.
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev137436.app445421.AudioActivity", 0);
		AudioService service = Host.service(AudioService.class);
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			// Items map to enum values by position: single is values()[1], all is values()[2] and
			// off is values()[0]. This ties the test to the declaration order OFF, ONE_TRACK,
			// ALL_TRACKS, which the tap loop below also shows.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
			assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(mode, service.getPlaylist().repeatMode);
		}
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// The indicators step on from the mode in force.
		for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
			// With OFF left by the menu, three taps give ONE_TRACK, ALL_TRACKS and then OFF again.
			tap(R.id.indicator_repeat);
			assertEquals(mode, prefs.getString("REPEAT_MODE", null));
		}
		for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL"}) {
			tap(R.id.indicator_shuffle);
			assertEquals(mode, prefs.getString("PLAYLIST_MODE", null));
		}
		menu(R.id.goto_current_track);
		// Nothing has played in this test, so the item only shows a toast.
		assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
	}

	/** Long-presses a station and picks Track info from its context menu. */
	private void trackInfo(int row) {
		// performLongClick returns true only when a listener took the long press.
		assertTrue(row(row).performLongClick());
		// The context menu is a platform AlertDialog, while the track info dialog closed later is
		// the support library one, so each cast must match its dialog.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
	}

	/** Lets the running lookup end and its result reach the screen. */
	private void finishLookup() throws Exception {
		// The field is null when no lookup started, as on the second pass of the bad page test;
		// get throws TimeoutException after 20 seconds.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		}
		Host.idle();
	}

	/** The text of a section of the track info dialog on screen, null when the section is hidden. */
	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView view = (TextView) dialog.findViewById(id);
		// Both INVISIBLE and GONE give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheStationsStats() throws Exception {
		trackInfo(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Until the lookup finishes, a progress dialog is the latest dialog.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		finishLookup();
		assertFalse(progress.isShowing());
		assertEquals("Rock Radio\n\nLive on Rock Radio", dialogText(R.id.title_text));
		// The listener counts are 0 because no stream connection is open; 32 and 128 are
		// StationServer's fixed maximum and bitrate.
		assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		assertEquals("Rock from five decades", dialogText(R.id.description_text));
	}

	@Test
	public void aStationWithABadPageIsRememberedAndShownWithoutStats() throws Exception {
		// A file given for a host is served before that station's own pages, so /7.html answers
		// 200 with a body that holds no stats.
		server.putFile("news.radio.example", "/7.html", "<html><body>Off air</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
		for (int i = 0; i < 2; i++) {
			trackInfo(1);
			// The page is asked for once: the second time the station is known to have none.
			assertEquals(i == 0, screen.trackInfoTask != null);
			finishLookup();
			assertEquals("http://news.radio.example/stream", screen.lastBadHtml);
			assertEquals("News Radio", dialogText(R.id.title_text));
			assertNull(dialogText(R.id.shoutcast_text));
			assertEquals("News on the hour", dialogText(R.id.description_text));
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void rotationKeepsTheTrackInfoAndTheTitle() throws Exception {
		row(2).performClick();
		Host.runStartedServices();
		trackInfo(2);
		finishLookup();
		// recreate() destroys the activity and builds a new one, so screen must be read again.
		controller.recreate();
		screen = controller.get();
		Host.runStartedServices();
		assertEquals("Live Streams", ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals("Classic Radio", text(R.id.track_title));
		// The same dialog text is expected from the latest dialog after the recreate.
		assertEquals("Classic Radio\n\nLive on Classic Radio", dialogText(R.id.title_text));
		assertEquals("Symphonies and chamber music", dialogText(R.id.description_text));
	}
}
