/*
 * Tests AudioCacheMap on its own, without the service, under Robolectric. One test checks eviction
 * of the least recently used entry past capacity and its listener call. The other checks merging
 * another map's entries in as the newest.
 */
package com.mivorio.dev137436.app445421;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Sets up a cached entry: makes the directory, gives the key its generated path and creates an
	 * empty file there. The test fails if that file already exists. Finally the entry is marked
	 * cached.
	 */
	private static File cachedFile(AudioCacheMap map, String key) throws Exception {
		new File(map.getDirectory()).mkdirs();
		map.setPath(key, map.createFilePath(key));
		File file = new File(map.getFilePath(key));
		assertTrue(file.createNewFile());
		map.setCached(key, true);
		return file;
	}

	@Test
	public void theLeastRecentlyUsedEntryPastCapacityIsDroppedWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity is 2. The listener records each drop as "key path flag", so one comparison
		// checks the key, the file path and the third argument together.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + path + " " + done));
		File a = cachedFile(map, "http://x.example/a.mp3");
		File b = cachedFile(map, "http://x.example/b.mp3");
		// Reading a marks it as used, which leaves b as the least recently used entry.
		map.getItem("http://x.example/a.mp3");
		// A third key with capacity 2 evicts b, deleting its file and calling the listener once
		// with true.
		map.setStatus("http://x.example/c.mp3", CacheItem.CacheState.QUEUED);

		assertFalse(map.contains("http://x.example/b.mp3"));
		assertFalse(b.exists());
		assertEquals(Arrays.asList("http://x.example/b.mp3 " + b.getPath() + " true"), deleted);
		assertTrue(map.isCached("http://x.example/a.mp3"));
		assertTrue(a.exists());
		assertTrue(map.contains("http://x.example/c.mp3"));
	}

	@Test
	public void mergeTakesTheOtherMapsEntriesAsItsNewest() {
		// No listener, since no drop is checked through a callback here.
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setStatus("old", CacheItem.CacheState.STOPPED);
		map.setStatus("both", CacheItem.CacheState.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setStatus("both", CacheItem.CacheState.PLAYING);
		other.setCached("both", true);
		other.setStatus("new", CacheItem.CacheState.QUEUED);

		// The other map's entries, both and new, become the newest two. With capacity 2, old is
		// dropped, and both takes the other map's state and cached flag.
		map.merge(other);
		assertFalse(map.contains("old"));
		assertEquals(CacheItem.CacheState.PLAYING, map.getStatus("both"));
		assertTrue(map.isCached("both"));
		assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("new"));
		// Changing the other map after the merge must leave this map as it was.
		other.setStatus("new", CacheItem.CacheState.ERROR);
		assertEquals("entries are copied, not shared", CacheItem.CacheState.QUEUED, map.getStatus("new"));
	}
}
