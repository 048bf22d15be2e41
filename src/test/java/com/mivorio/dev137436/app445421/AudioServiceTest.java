/*
 * Drives AudioService through the start intents that the screens send, using Robolectric's shadow
 * MediaPlayer, whose playback time moves with the main looper clock. A receiver registered before
 * the service is made turns every player broadcast into a short string, so each test compares the
 * sequence a command caused. send starts the service with one intent and returns what it
 * broadcast, and play advances the clock by whole seconds. The playlist holds three streams, and
 * the player type 3 appears in every state broadcast.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the extras that the receiver reads and the tests put.
	 */
	private static final String X = "com.mivorio.dev137436.app445421.extra.";
	private static final String[] FILES = { "http://rock.radio.example/stream", "http://news.radio.example/stream", "http://classic.radio.example/stream" };
	private static final String[] TITLES = { "Rock", "News", "Classic" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> sent = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Registers the stream addresses with Host before the service is made. The 60000 agrees
		// with completionAdvancesByRepeatMode, where 60 to 61 seconds of play reach the end of a
		// track.
		Host.addMedia(60000, FILES);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.mivorio.dev137436.app445421.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the action's last segment, so "...broadcast.STATE_CHANGED" becomes
				// "STATE_CHANGED".
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// Only the first matching extra is appended. A state broadcast gives
				// "STATE_CHANGED Playing 3", and a position broadcast gives "POSITION_CHANGED
				// 5000".
				String state = intent.getStringExtra(X + "STATE");
				if (state != null) {
					name += " " + state + " " + intent.getIntExtra(X + "PLAYER_TYPE", 0);
				} else if (intent.hasExtra(X + "SEEK_POSITION")) {
					name += " " + intent.getIntExtra(X + "SEEK_POSITION", 0);
				} else if (intent.hasExtra(X + "NOW_PLAYING_TEXT")) {
					name += " " + intent.getStringExtra(X + "NOW_PLAYING_TEXT");
				} else if (intent.hasExtra(X + "ERROR_MESSAGE")) {
					name += " " + intent.getStringExtra(X + "ERROR_MESSAGE");
				}
				sent.add(name);
			}
		}, filter);
		service = Host.service(AudioService.class);
		playlist = streams();
		service.setPlaylist(playlist);
		// Every state broadcast carries this as PLAYER_TYPE, hence the "3" in the expected
		// strings.
		service.playerType = 3;
	}

	private static Playlist streams() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.name = "streams";
		// The titles serve as both of the first two text arrays, and every track has the type
		// STREAM.
		return builder.addTracks(FILES, TITLES, TITLES, new String[] { "STREAM", "STREAM", "STREAM" }).build();
	}

	/** Sends a control intent as the screens do and returns the broadcasts that it caused. */
	private List<String> send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// An index of -1 leaves TRACK_INDEX out, as for pause, stop, next and previous.
		if (trackIndex >= 0) {
			intent.putExtra(X + "TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		return run();
	}

	private List<String> run() {
		sent.clear();
		Host.runStartedServices();
		return new ArrayList<>(sent);
	}

	private List<String> play(int seconds) {
		sent.clear();
		// idleFor moves the looper clock, and the shadow player's position moves with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return new ArrayList<>(sent);
	}

	@Test
	public void playPauseResumeStop() {
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED News, STATE_CHANGED Preparing 3, STATE_CHANGED Playing 3]",
				send(service.getPlayAction(), 1).toString());
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(FILES[1], service.getCurrentItem().uri);
		play(5);
		assertEquals(5000, service.getCurrentPosition());

		// Pausing reports the position it holds, 5000, and the position stays there during the
		// next five seconds.
		assertEquals("[STATE_CHANGED Paused 3, POSITION_CHANGED 5000]", send(service.getPauseAction(), -1).toString());
		play(5);
		assertEquals(5000, service.getCurrentPosition());
		// A PLAY on the current track resumes it with only a state change. The position then goes
		// on from 5000 to 7000.
		assertEquals("[STATE_CHANGED Playing 3]", send(service.getPlayAction(), 1).toString());
		play(2);
		assertEquals(7000, service.getCurrentPosition());

		assertEquals("[STATE_CHANGED Stopped 3]", send(service.getStopAction(), -1).toString());
		assertTrue(service.isStopped() && service.hasCurrentTrack());
		// Stopping keeps the track but reports the position as -1, and the playlist's state
		// follows.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
	}

	@Test
	public void nextAndPreviousPlayTheNeighbours() {
		send(service.getPlayAction(), 0);
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED News, STATE_CHANGED Preparing 3, STATE_CHANGED Playing 3]",
				send(service.getNextAction(), -1).toString());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Rock, STATE_CHANGED Preparing 3, STATE_CHANGED Playing 3]",
				send(service.getPreviousAction(), -1).toString());
		assertEquals(FILES[0], service.getCurrentItem().uri);
	}

	@Test
	public void completionAdvancesByRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// From index 2 with ALL_TRACKS, 61 seconds reach the end and wrap to index 0.
		assertTrue(play(61).contains("NOW_PLAYING_TEXT_CHANGED Rock"));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 0, so its text is sent again.
		assertTrue(play(60).contains("NOW_PLAYING_TEXT_CHANGED Rock"));
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		// With OFF, the last track ends the playback and the index stays at 2.
		assertEquals("[STATE_CHANGED Stopped 3]", play(60).toString());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void playerErrorsReachTheErrorBroadcast() {
		// An error with the values 1 and -1004 at 3000 ms, which the four seconds of play below
		// reach.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FILES[1])).scheduleErrorAtOffset(3000, 1, -1004);
		send(service.getPlayAction(), 1);
		// The error message shows the two values as "(1/-1004)" after the title.
		assertEquals("[STATE_CHANGED Stopped 3, ERROR Cannot play News (1/-1004)]", play(4).toString());
		assertTrue(service.isStopped());

		// Makes the shadow player throw this exception for FILES[2]. Its text, "refused", appears
		// in the error broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[2]), new IOException("refused"));
		// This time the failure comes after Preparing, before any Playing.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Classic, STATE_CHANGED Preparing 3, STATE_CHANGED Stopped 3, ERROR Cannot play Classic (refused)]",
				send(service.getPlayAction(), 2).toString());
	}

	/** The download path: a PLAY naming a playlist the service does not hold waits for its manager's load. */
	@Test
	public void playWaitsForItsPlaylistManager() throws IOException {
		// With no playlist held, the PLAY has to get one through its manager.
		service.setPlaylist(null);
		// The extras name the playlist id, the title used in messages, the manager prefix and a
		// PendingIntent that loads the playlist file.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", playlist.id).putExtra(X + "TITLE", "News")
				.putExtra(X + "PLAYLIST_MANAGER_PREFIX", Radio87736_PlaylistManager.getActionPrefix())
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Radio87736_PlaylistManager.createLoadIntent(app, "Radio87736_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		// No file has been saved yet, so the load fails and the error names the TITLE extra.
		assertEquals("[ERROR The station list of News could not be loaded]", run().toString());
		assertTrue(service.isStopped());

		// Saving the playlist under the load intent's file name lets the same PLAY succeed.
		new Playlist.PlaylistLoader(playlist).save(app, "Radio87736_playlist.json");
		app.startService(play);
		assertTrue(run().contains("STATE_CHANGED Playing 3"));
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(FILES[1], service.getCurrentItem().uri);
	}
}
