/*
 * Chooses whether a track is streamed directly or downloaded into the cache before it plays.
 */
package com.mivorio.dev137436.app445421;

/**
 * How tracks are played: streamed from their address, or downloaded into the cache first.
 */
public enum PlaybackType {
	STREAM, DOWNLOAD
}
