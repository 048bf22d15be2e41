/*
 * Callback with a single method, called with the key of the changed cache entry.
 */
package com.mivorio.dev137436.app445421;

/** Told by an AudioCacheMap when one of its entries changes; status is the entry's state. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
