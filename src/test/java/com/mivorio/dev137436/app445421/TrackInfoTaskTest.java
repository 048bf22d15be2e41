package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private StationServer server;
	private final List<Object> reports = new ArrayList<>();
	private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
		@Override public void onStats(ShoutcastStats stats) { reports.add(stats); }
		@Override public void onError(String uri, int code) { reports.add(uri + " " + code); }
	};

	@Before
	public void startStations() throws Exception {
		StationServer.Station bad = new StationServer.Station("bad.example", "Bad", "x");
		bad.badPage = true;
		StationServer.Station none = new StationServer.Station("none.example", "None", "x");
		none.noPage = true;
		server = new StationServer(Arrays.asList(new StationServer.Station("jazz.example", "Jazz", "Ann, Bo - Blue, Part 2"),
				bad, none), null).start(0);
		server.proxyThisJvm();
	}

	@After
	public void stop() {
		server.close();
	}

	/** Runs the task to its end, then delivers its result on the main looper. */
	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		task.execute(params).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statsComeFromTheStationsPage() throws Exception {
		// One listener has come and gone: the page reads 0 current, peak 1, unique 1.
		try (InputStream in = new URL("http://jazz.example/stream").openStream()) {
			while (in.read(new byte[4096]) != -1) { }
		}
		StreamInfoTask cancelled = new StreamInfoTask(listener);
		cancelled.execute("http://jazz.example/stream").get(20, TimeUnit.SECONDS);
		cancelled.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, reports.size());

		run(new StreamInfoTask(listener), "http://jazz.example/stream");
		ShoutcastStats stats = (ShoutcastStats) reports.get(0);
		assertEquals(Arrays.asList(0, 1, 1, 32, 1, 128, "Ann, Bo - Blue, Part 2"), Arrays.asList(stats.currentListeners,
				stats.streamStatus, stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate,
				stats.getSongTitle()));
		assertEquals(1, reports.size());
	}

	@Test
	public void failuresReportTheirCodeThenNone() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closedPort + "/stream";
		for (String uri : new String[] {"http://bad.example/stream", "http://none.example/", refused}) {
			run(new StreamInfoTask(listener), uri);
		}
		assertEquals(Arrays.asList("http://bad.example/stream -1", ShoutcastStats.none(), "http://none.example/ -3",
				ShoutcastStats.none(), refused + " -2", ShoutcastStats.none()), reports);
	}

	@Test
	public void tagsAreReadFromAnAssetAndAnAddress() throws Exception {
		// A tiny WAV file: a 44-byte header and 100 silent 8-bit samples.
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
		byte[] bytes = new byte[144];
		System.arraycopy("RIFF\u008c\0\0\0WAVEfmt \u0010\0\0\0\u0001\0\u0001\0\u0040\u001f\0\0\u0040\u001f\0\0\u0001\0\u0008\0data\u0064\0\0\0"
				.getBytes("ISO-8859-1"), 0, bytes, 0, 44);
		Files.write(wav.toPath(), bytes);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, bytes.length);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata("http://files.example/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://files.example/gone.mp3"),
				new IllegalArgumentException());
		final List<TrackInfo> infos = new ArrayList<>();
		TrackInfoListener tags = new TrackInfoListener() {
			@Override public void onTrackInfo(TrackInfo info) { infos.add(info); }
		};

		run(new FileInfoTask(tags), afd);
		run(new MediaMetaDataTask(tags), "http://files.example/a.mp3");
		run(new MediaMetaDataTask(tags), "http://files.example/gone.mp3");
		TrackInfo asset = infos.get(0);
		assertEquals(Arrays.asList("Tone", "Ann", "Tests", "2024"), Arrays.asList(asset.title, asset.artist, asset.album, asset.year));
		assertEquals("Bo", infos.get(1).artist);
		assertNull(infos.get(2));
		assertEquals(3, infos.size());
	}
}
