/*
 * Tests Playlist and AudioItem under Robolectric: building from parallel arrays, stable ids,
 * parcel round trips, expansion of station lists through a local StationServer, JSON save and load
 * that keeps the file's modification time, and how the cursor moves under the repeat and shuffle
 * modes. build gives the tracks the titles T0, T1 and so on, which shows where each item ended up
 * after expansion.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.mivorio.dev137436.app445421.Playlist.AdvanceReason;
import com.mivorio.dev137436.app445421.Playlist.RepeatMode;
import com.mivorio.dev137436.app445421.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the tests that start a server; tearDown closes it even after a failed assertion.
	 */
	private StationServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
	}

	private Playlist build(String name, String[] files, String[] types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = name;
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "T" + i;
		}
		// new String[files.length] holds only nulls, so no track has a description.
		return builder.addTracks(files, titles, new String[files.length], types).build();
	}

	private Playlist three() {
		return build("Three", new String[] {"http://a.example/1.mp3", "http://a.example/2.mp3", "http://a.example/3.mp3"},
				new String[] {"file", "file", "file"});
	}

	@Test
	public void buildsFromArraysWithAStableId() {
		// The lowercase type names "stream" and "asset" map to Type.STREAM and Type.ASSET.
		Playlist p = build("Radio", new String[] {"http://a.example/stream", "song.mp3"}, new String[] {"stream", "asset"});
		assertEquals(2, p.size());
		assertEquals(0, p.getCurrentIndex());
		assertEquals("T0", p.getCurrentItem().title);
		assertEquals(AudioItem.Type.STREAM, p.getItem(0).type);
		assertEquals(AudioItem.Type.ASSET, p.getItem(1).type);
		// The same name with other tracks gives the same id, and a different name gives an isSame
		// mismatch, so the id depends on the name, not on the tracks.
		Playlist again = build("Radio", new String[] {"x.mp3"}, new String[] {"file"});
		assertEquals(p.id, again.id);
		assertTrue(p.isSame(again));
		assertFalse(p.isSame(build("Other", new String[] {"x.mp3"}, new String[] {"file"})));

		Parcel parcel = Parcel.obtain();
		p.getItem(0).writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before reading; without that, createFromParcel would
		// start after the written data.
		parcel.setDataPosition(0);
		assertTrue(p.getItem(0).matches(AudioItem.CREATOR.createFromParcel(parcel)));
		parcel.recycle();
	}

	@Test
	public void expandsStationPlaylistsIntoTheirStreams() throws IOException {
		server = new StationServer(Arrays.asList(new StationServer.Station("a.example", "A", "s"),
				new StationServer.Station("b.example", "B", "s")), null).start(0);
		server.proxyThisJvm();
		// The .pls is typed "stream" and the .m3u has an empty type; both become their station's
		// /stream address, while the asset stays as it is.
		Playlist p = build("Radio", new String[] {"http://a.example/listen.pls", "http://b.example/listen.m3u", "c.mp3"},
				new String[] {"stream", "", "asset"});
		assertEquals(3, p.size());
		assertEquals("http://a.example/stream", p.getItem(0).uri);
		// The expanded item keeps its title from the titles array.
		assertEquals("T0", p.getItem(0).title);
		assertEquals(AudioItem.Type.STREAM, p.getItem(0).type);
		assertEquals("http://b.example/stream", p.getItem(1).uri);
		assertEquals(AudioItem.Type.STREAM, p.getItem(1).type);
		assertEquals(AudioItem.Type.ASSET, p.getItem(2).type);

		// Expanding again for an existing playlist keeps its id.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(p.id, p.name);
		assertTrue(p.isSame(builder.addTracks(new String[] {"http://a.example/listen.m3u"}, new String[] {"A"},
				new String[] {""}, new String[] {"playlist"}).build()));

		// A list the server does not serve, or a host with no station, makes build return null
		// rather than a partial playlist.
		assertNull(build("Radio", new String[] {"http://a.example/gone.pls"}, new String[] {""}));
		assertNull(build("Radio", new String[] {"http://nowhere.example/listen.m3u"}, new String[] {""}));

		builder = new Playlist.PlaylistBuilder(context);
		builder.addTracks(new String[] {"http://a.example/listen.pls"}, new String[] {"A"}, new String[] {""}, new String[] {""});
		// After cancel, build returns null and the builder reports itself cancelled.
		builder.cancel();
		assertNull(builder.build());
		assertTrue(builder.isCancelled());
	}

	@Test
	public void savesAndLoadsJsonKeepingItsAge() throws IOException {
		Playlist p = three();
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.setCurrentIndex(2);
		new Playlist.PlaylistLoader(p).save(context, "p.json");
		File file = new File(context.getFilesDir(), "p.json");
		// Rounded down to a whole second, for example 123456789 becomes 123456000, so that a file
		// time stored in seconds still reads back equal.
		long then = (System.currentTimeMillis() - 3600000L) / 1000 * 1000;
		assertTrue(file.setLastModified(then));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "p.json");
		Playlist read = loader.readPlaylist(context);
		// The loader's timestamp is the file's modification time, not the time it was saved.
		assertEquals(then, loader.timestamp);
		assertTrue(read.isSame(p));
		assertEquals("Three", read.name);
		assertEquals(3, read.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(p.getItem(i).matches(read.getItem(i)));
		}
		assertEquals(2, read.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(ShuffleMode.SHUFFLE, read.shuffleMode);

		try {
			// A missing file gives FileNotFoundException.
			new Playlist.PlaylistLoader().open(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
		// Truncated JSON in an existing file must raise an IOException other than
		// FileNotFoundException, which the first catch rejects, and must mark the loader as
		// failed.
		out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
		out.close();
		loader = new Playlist.PlaylistLoader();
		try {
			loader.open(context, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void cursorFollowsRepeatAndShuffle() {
		Playlist p = three();
		// At index 0 with repeat off there is no previous track, and the index stays at 0.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// At the last index, a completed track with repeat off does not advance.
		assertFalse(p.next(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 2 goes to 0 on next, and 0 goes back to 2 on previous.
		assertTrue(p.next(AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// ONE_TRACK repeats the track only on COMPLETED. MANUAL moves on, from 1 to 2, and at the
		// end it still stops, since it does not wrap.
		assertTrue(p.next(AdvanceReason.COMPLETED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(AdvanceReason.MANUAL));

		p.repeatMode = RepeatMode.OFF;
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// Under shuffle, 50 alternating next and previous steps must each land on a different
		// valid index, even with repeat off.
		for (int i = 0; i < 50; i++) {
			int before = p.getCurrentIndex();
			assertTrue(i % 2 == 0 ? p.next(AdvanceReason.COMPLETED) : p.previous());
			assertNotEquals(before, p.getCurrentIndex());
			assertTrue(p.isValidIndex(p.getCurrentIndex()));
		}
	}
}
