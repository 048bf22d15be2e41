/*
 * Names each step of a playlist manager's loading, saving and expanding work and its outcomes,
 * including cancellation, with UNKNOWN beside them.
 */
package com.mivorio.dev137436.app445421;

/**
 * The status that a playlist manager stores after each step of its work.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
