/*
 * Extracts track tags from an asset descriptor on a worker thread with MediaMetadataRetriever,
 * then delivers the TrackInfo, or null, to the listener on the main thread.
 */
package com.mivorio.dev137436.app445421;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (execute(assetFileDescriptor)) and reports them to its
 * listener, null when they cannot be read. The descriptor is closed after.
 */
final class FileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener= listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd= params[0];
		MediaMetadataRetriever retriever= new MediaMetadataRetriever();
		try {
			// The offset and length make the retriever read only this asset's bytes from the file
			// that the descriptor points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs after both the return and the failure, releasing the retriever and closing the
			// descriptor on both paths.
			try {
				retriever.release();
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
