/*
 * Checks that SetRingtoneService copies a downloadable file into shared storage as a default
 * sound, and that it refuses what it cannot copy. Each test starts the service with an AudioItem,
 * a folder and a RingtoneManager type in extras, then runs it through Host.runStartedServices. It
 * then reads the outcome from the local broadcasts collected in setUp, from the RingtoneManager
 * default and from the content resolver. Addresses reach a StationServer on a free port through
 * the JVM proxy settings.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Extra keys and broadcast actions all begin with this; the receiver strips it, so broadcasts
	 * holds bare names such as RINGTONE_SET or ERROR.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app445421.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private StationServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and a null files folder leaves only putFile entries and
		// live.example's station paths; any other host answers 502.
		server = new StationServer(Collections.singletonList(new StationServer.Station("live.example", "Live", "Song")), null).start(0);
		server.proxyThisJvm();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A broadcast matches only if each of its categories is in the filter, so this lets
		// broadcasts sent with CATEGORY_DEFAULT arrive; those without any category match either
		// way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Starts the service as the screens do, and runs it as the system would. */
	private void setAsSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		app.startService(intent);
		Host.runStartedServices();
	}

	@Test
	public void fileAtAnAddressBecomesTheNotificationSound() throws Exception {
		// Begins with the ID3 tag marker; the same bytes must come back from the new sound's URI.
		byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
		server.putFile("files.example", "/sounds/bell.mp3", audio, "audio/mpeg");
		// Read before the run so the test can show that the default changed.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

		setAsSound(new AudioItem("http://files.example/sounds/bell.mp3", "Bell", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);

		// Exactly one broadcast, a success, and no error.
		assertEquals(Collections.singletonList("RINGTONE_SET"), broadcasts);
		Uri after = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotEquals(before, after);
		try (InputStream in = app.getContentResolver().openInputStream(after)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(after, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The file lies in the shared storage's folder for notification sounds.
			File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
			// For TYPE_NOTIFICATION only the notification flag is set, not the ringtone one.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
		}
	}

	@Test
	public void streamOrMissingFileIsRefused() {
		// The station's stream answers with audio, but a stream has no end to copy.
		setAsSound(new AudioItem("http://live.example/stream", "Live", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_ALARM);
		// files.example is neither a station nor given with putFile, so the server answers 502.
		setAsSound(new AudioItem("http://files.example/gone.mp3", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		setAsSound(new AudioItem("none.mp3", "None", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

		// Each of the three refusals sends exactly one ERROR.
		assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcasts);
		// No failure inserted a media row, and the alarm default stays unset.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
