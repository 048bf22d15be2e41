/*
 * Declares what screens use on the audio cache, every call keyed by a track's uri string. It
 * covers writing an entry's state, progress and cached flag; starting a download; merging a saved
 * cache file; and reading an entry's item, file path and file name.
 */
package com.mivorio.dev137436.app445421;

/**
 * What the screens ask of the audio cache (AudioCacheService), keyed by a track's uri.
 */
public interface AdController {
	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

	/** Sets whether the track's file is cached. */
	void setItemFlag(String key, boolean flag);

	/** Downloads the track into the cache; false when it cannot be done. */
	boolean download(String url);

	/** Merges the cache kept in the named file into the current one, then deletes that file. */
	void requestLoad(String filename);

	String getCacheDirectory();

	CacheItem getItem(String key);

	/** Whether the cache holds an entry for the track. */
	boolean isLoaded(String key);

	/** Whether the track's file is cached. */
	boolean isInCache(String key);

	String getFilePath(String key);

	String getFileName(String key);
}
