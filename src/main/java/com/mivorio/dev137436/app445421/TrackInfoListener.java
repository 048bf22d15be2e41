package com.mivorio.dev137436.app445421;

/** Receives the tags that a {@link FileInfoTask} or {@link MediaMetaDataTask} read. */
interface TrackInfoListener {
	/** @param info the tags, or null when the file could not be read. */
	void onTrackInfo(TrackInfo info);
}
