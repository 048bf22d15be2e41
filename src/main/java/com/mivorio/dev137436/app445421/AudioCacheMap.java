/*
 * Keeps per-track records in an access-ordered LinkedHashMap whose removeEldestEntry evicts past
 * capacity and deletes the evicted record's file. Setters create a record on first use through
 * edit, and call changed only when a value really differs, so the status listener hears only of
 * real changes. merge copies the other map's records under that map's lock, then inserts them
 * under this one's, never holding both locks at once. save and load share one format: a count,
 * then per record the key, state name, cached flag, progress and file name.
 */
package com.mivorio.dev137436.app445421;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, one per key (a track's uri): its state, whether its file is cached,
 * a progress value and the name of its file in the cache directory. It holds at most capacity
 * entries: past that the least recently used one is dropped and its file deleted, which is told
 * to deleteListener. Changes to an entry are told to statusListener. Used from the main thread
 * and from the saver, loader and updater threads, so every member locks the map.
 */
public class AudioCacheMap {

	/**
	 * Told of a file removed by eviction; deleted is the result of File.delete, so it is false
	 * when the file could not be removed.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/** A placeholder for "no map yet"; AudioCacheService replaces it before use. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	/**
	 * Called from changed, so it runs on the thread that made the change while that thread holds
	 * this map's lock.
	 */
	public StatusListener statusListener;

	/**
	 * A new record has state NONE, is not cached, has progress 0 and an empty file name; the empty
	 * name means it has no file.
	 */
	private static final class Entry {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		boolean cached;
		int progress;
		String fileName = "";
	}

	private final int capacity;
	/**
	 * The third argument, true, makes iteration follow access order: get and put move a key to the
	 * end, so the first entry is the least recently used. Reads through getItem, getStatus and the
	 * other getters also count as use.
	 */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
			// put calls this after inserting. With capacity 2, putting a third key makes the size
			// 3, so the eldest record is removed.
			if (size() <= capacity) {
				return false;
			}
			String fileName = eldest.getValue().fileName;
			// An empty name means no file was recorded. Only a file that exists is deleted and
			// reported, so the listener never hears of records without a file.
			if (fileName.length() > 0) {
				File file = new File(getDirectory(), fileName);
				if (file.exists()) {
					boolean deleted = file.delete();
					if (deleteListener != null) {
						deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
					}
				}
			}
			// The record is dropped even when its file could not be deleted; the listener is then
			// told deleted is false.
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The cache directory: the app's cache folder on the external storage. */
	public String getDirectory() {
		// File names are stored relative to this directory; getFilePath and eviction join them
		// back onto it.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev137436.app445421/cache/audio").getPath();
	}

	/** A path in the cache directory for key's file, its name made from the key's hash and last path segment. */
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// A key with no path segment, such as a bare host, falls back to the name "audio".
		if (name == null) {
			name = "audio";
		}
		name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	public synchronized boolean contains(String key) {
		return entries.containsKey(key);
	}

	/**
	 * Builds a new CacheItem from the record's values, without its progress, so callers never hold
	 * the record itself.
	 */
	public synchronized CacheItem getItem(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			// An unknown key gives the empty item and does not create a record.
			return CacheItem.empty();
		}
		return new CacheItem(entry.cached, entry.state, entry.fileName);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		Entry entry = entries.get(key);
		return entry == null ? CacheItem.CacheState.NONE : entry.state;
	}

	public synchronized boolean isCached(String key) {
		Entry entry = entries.get(key);
		return entry != null && entry.cached;
	}

	/** The path of key's file in the cache directory, or "" when it has none. */
	public synchronized String getFilePath(String key) {
		Entry entry = entries.get(key);
		if (entry == null || entry.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), entry.fileName).getPath();
	}

	public synchronized String getFileName(String key) {
		Entry entry = entries.get(key);
		return entry == null ? "" : entry.fileName;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState status) {
		// Through edit, a setter called with an unknown key creates its record, and that insertion
		// can evict the least recently used record and delete its file.
		Entry entry = edit(key);
		if (entry.state != status) {
			entry.state = status;
			changed(key, entry);
		}
	}

	public synchronized void setCached(String key, boolean cached) {
		Entry entry = edit(key);
		if (entry.cached != cached) {
			entry.cached = cached;
			changed(key, entry);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		Entry entry = edit(key);
		if (entry.progress != progress) {
			entry.progress = progress;
			changed(key, entry);
		}
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
		Entry entry = edit(key);
		if (entry.progress != progress || entry.state != status) {
			entry.progress = progress;
			entry.state = status;
			changed(key, entry);
		}
	}

	/** Records key's file, a path in the cache directory. */
	public synchronized void setPath(String key, String path) {
		Entry entry = edit(key);
		// Only the file's name is kept; getFilePath later joins it back onto getDirectory.
		String fileName = new File(path).getName();
		if (!entry.fileName.equals(fileName)) {
			entry.fileName = fileName;
			changed(key, entry);
		}
	}

	/**
	 * Takes other's entries into this map as its most recently used ones; where both hold a key,
	 * other's entry wins. Entries past the capacity are dropped as usual.
	 */
	public void merge(AudioCacheMap other) {
		// Copying into a private map first means the other map's lock is released before this one
		// is taken, so two maps merging into each other at the same time cannot deadlock. This map
		// also ends up with its own record objects.
		Map<String, Entry> copies = new LinkedHashMap<String, Entry>();
		synchronized (other) {
			for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
				copies.put(e.getKey(), copy(e.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, Entry> e : copies.entrySet()) {
				// Putting an existing key replaces its record and moves it to the end, and each
				// put can evict. Example with capacity 3: this holds A,B,C and other holds B,D.
				// Putting B gives A,C,B; putting D gives A,C,B,D, so A is evicted, leaving C,B,D.
				entries.put(e.getKey(), e.getValue());
			}
		}
	}

	/** Writes the entries, least recently used first, to file. */
	public synchronized void save(File file) throws IOException {
		// The stream is closed in finally, so the file is released even when a write throws.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			// writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
			out.writeInt(entries.size());
			// Iterating an access-ordered map does not reorder it, so the file keeps
			// least-recent-first order and load restores that order.
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				Entry entry = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(entry.state.name());
				out.writeBoolean(entry.cached);
				out.writeInt(entry.progress);
				out.writeUTF(entry.fileName);
			}
		}
		finally {
			out.close();
		}
	}

	/** Reads the entries that save wrote to file into this map. */
	public synchronized void load(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// The count comes first. A file shorter than its count promises ends in EOFException,
			// an IOException, and the records read before that stay in the map.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				Entry entry = new Entry();
				// The state is stored by enum name, so renaming a CacheState constant makes older
				// files fail here with IllegalArgumentException rather than an IOException.
				entry.state = CacheItem.CacheState.valueOf(in.readUTF());
				entry.cached = in.readBoolean();
				entry.progress = in.readInt();
				entry.fileName = in.readUTF();
				// Each put goes through removeEldestEntry. A file with more records than the
				// capacity therefore keeps only the last ones, the most recently used, and the
				// files of the earlier ones are deleted.
				entries.put(key, entry);
			}
		}
		finally {
			in.close();
		}
	}

	/**
	 * Callers already hold the lock. The get counts as an access, so an existing record moves to
	 * the end.
	 */
	private Entry edit(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		return entry;
	}

	private void changed(String key, Entry entry) {
		if (statusListener != null) {
			// Only the state is passed on, even when just the progress, the cached flag or the
			// file name changed.
			statusListener.onStatusChanged(key, entry.state);
		}
	}

	private static Entry copy(Entry entry) {
		Entry copy = new Entry();
		copy.state = entry.state;
		copy.cached = entry.cached;
		copy.progress = entry.progress;
		copy.fileName = entry.fileName;
		return copy;
	}
}
