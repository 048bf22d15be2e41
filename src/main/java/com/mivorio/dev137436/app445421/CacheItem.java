/*
 * Holds an immutable snapshot of a track's cache entry. Its CacheState values cover both the
 * download steps and the playback steps, so one field tells where a track stands in either.
 */
package com.mivorio.dev137436.app445421;

/**
 * What the audio cache knows of one track (keyed by its uri): whether its file is cached, the
 * state of its download or playback, and the name of its file in the cache directory.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public final boolean cached;
	public final CacheState state;
	public final String fileName;

	/**
	 * Every field is final, so a change of state means building a new item.
	 */
	public CacheItem(boolean cached, CacheState state, String fileName) {
		this.cached = cached;
		this.state = state;
		this.fileName = fileName;
	}

	/** The item of a track the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem(false, CacheState.NONE, "");
	}
}
