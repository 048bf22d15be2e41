/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras, calls setSound and turns its outcome into one local broadcast. setSound
 * picks the shared folder and media flags from the type and opens the audio from the assets or
 * over HTTP. From Q on it writes the audio through the media store; before Q it writes a plain
 * file and then registers it. Finally it makes the new media entry the default sound. setSound
 * owns the input stream and closes it in its finally block, while copy closes only the output.
 */
package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies its audio, a bundled asset under AUDIO_FOLDER or a file at a web address, into the
 * shared folder for that type, adds it to MediaStore.Audio with the matching flag, makes it the
 * default and broadcasts RINGTONE_SET. A stream, a missing file or a failed copy broadcasts ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app445421.SetRingtoneService.AUDIO_FOLDER");
		// Without the extra, the sound becomes the ringtone. A type other than notification or
		// alarm still goes to the ringtones folder in setSound.
		int type = intent.getIntExtra("com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the failure action. Any path that does not reach RINGTONE_SET broadcasts
		// ERROR, including a null item, a stream, a false from setSound and a thrown IOException.
		String result = "ERROR";
		if (item != null && !item.type.isStream()) {
			try {
				if (setSound(item, folder, type)) {
					result = "RINGTONE_SET";
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The action is the class prefix plus the result, for example
		// "com.mivorio.dev137436.app445421.SetRingtoneService.RINGTONE_SET".
		Intent broadcast = new Intent("com.mivorio.dev137436.app445421.SetRingtoneService." + result);
		// An intent's categories must all appear in a receiver's filter, so receivers have to list
		// CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// For example, TYPE_ALARM gives DIRECTORY_ALARMS and TYPE_NOTIFICATION gives
		// DIRECTORY_NOTIFICATIONS; every other value keeps DIRECTORY_RINGTONES.
		String dirName = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
		}
		// Stays null for assets, so the file name is then guessed from the asset's uri alone.
		String mimeType = null;
		InputStream in;
		if (item.isAsset()) {
			// The asset path is "folder/uri" when the playlist has an audio folder.
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else {
			HttpURLConnection connection = HttpDownloads.openConnection(item.uri, "audio/*", null, 30000, 60000);
			// With no connection there is nothing to read, so false comes back before any file or
			// media row is made.
			if (connection == null) {
				return false;
			}
			in = connection.getInputStream();
			mimeType = connection.getContentType();
		}
		// The served type gives a name without an audio extension one that the media store takes.
		String name = URLUtil.guessFileName(item.uri, null, mimeType);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// At most one of the three flags is true, matching the type that chose the folder.
		// IS_MUSIC is false so the entry is not marked as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the media store makes the file in the shared folder, and the app
				// writes it through the store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				// With RELATIVE_PATH set, the insert makes both the row and its file in that
				// shared folder. A null uri ends with false, and the finally block still closes
				// the input.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
				try {
					copy(in, getContentResolver().openOutputStream(uri));
				}
				catch (IOException e) {
					// A failed copy deletes the half-written row, so no entry stays behind without
					// its audio. The exception is then rethrown, and onHandleIntent logs it.
					getContentResolver().delete(uri, null, null);
					throw e;
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				// A file of the same name already in the folder is overwritten by the
				// FileOutputStream.
				File file = new File(dir, name);
				try {
					copy(in, new FileOutputStream(file));
				}
				catch (IOException e) {
					// Removes the partial file before rethrowing, so a broken copy is not left in
					// the shared folder.
					file.delete();
					throw e;
				}
				// Before Q the store learns where the file is from DATA, so the copy has to finish
				// before the insert.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
			}
		}
		finally {
			// Closes the input on every path, including the early returns and the rethrown
			// exceptions, since copy never closes it.
			in.close();
		}
		// Reached only once a media row exists, so the default always points at a stored entry.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/** Copies in to out, and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the stream. A short read writes only count bytes, so
			// stale bytes left in the buffer are never copied.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}
