/*
 * Immutable holder of the seven figures a stats page gives. Instances are built by
 * StreamInfoTask's parser or taken from the shared none() instance.
 */
package com.mivorio.dev137436.app445421;

/**
 * The figures of a SHOUTcast station's /7.html page. {@link #none()} stands for a station
 * without stats; callers compare with it by reference.
 */
final class ShoutcastStats {
	/**
	 * All figures are zero and the title is empty. A parsed page of zeros is a different object,
	 * so only == with none() identifies a station without stats.
	 */
	private static final ShoutcastStats NONE= new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	/**
	 * The listeners connected now; the page order is current, status, peak, max, unique, bitrate,
	 * song.
	 */
	final int currentListeners;
	/** 1 while the station has a source, 0 when it is off the air. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	ShoutcastStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners= currentListeners;
		this.streamStatus= streamStatus;
		this.peakListeners= peakListeners;
		this.maxListeners= maxListeners;
		this.uniqueListeners= uniqueListeners;
		this.bitrate= bitrate;
		this.songTitle= songTitle;
	}

	static ShoutcastStats none() {
		// Returns the same object every time, which is what makes the reference comparison work.
		return NONE;
	}

	/** @return the song playing now, "" when none is given. */
	String getSongTitle() {
		return songTitle;
	}
}
