/*
 * Extracts track tags from an address on a worker thread with MediaMetadataRetriever, then
 * delivers the TrackInfo, or null, to the listener on the main thread.
 */
package com.mivorio.dev137436.app445421;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at an address (execute(url)) and reports them to its listener,
 * null when they cannot be read.
 */
final class MediaMetaDataTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	MediaMetaDataTask(TrackInfoListener listener) {
		this.listener= listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever= new MediaMetadataRetriever();
		try {
			// The Map form of setDataSource takes an address, and the empty map adds no request
			// headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever holds native resources until it is released, so it is released on both
			// paths.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
