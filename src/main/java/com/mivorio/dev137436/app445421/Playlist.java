/*
 * Keeps the tracks of one playlist and a cursor that next and previous move according to the
 * repeat and shuffle modes, with -1 meaning no current track. PlaylistBuilder makes a Playlist
 * from parallel resource arrays. It expands each station playlist (.pls, .m3u or type PLAYLIST)
 * into stream items by fetching it over HTTP, and its volatile state lets another thread cancel
 * the build between tracks. PlaylistLoader writes a Playlist as JSON into the app's files
 * directory and reads it back. The Random used for shuffling is static and shared by all
 * instances.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of audio items with a cursor, the current index, that moves by the playlist's
 * shuffle and repeat modes.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the cursor moves on: the user asked for it, or the current track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Whether a playlist is built by the app itself or on the user's request. */
	public enum LoadMode { AUTOMATIC, MANUAL }

	/**
	 * Created lazily under the class lock by prepare. shuffle calls prepare first, so the field is
	 * always set before it is used.
	 */
	private static Random random;

	public String id;
	public String name;
	public String audioFolder;
	public String author;
	public String link;
	public String description;
	public String imageUrl;
	public String category;
	public String className;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * In this class it is only copied into and out of the saved JSON.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track, as in an empty list. setCurrentIndex ignores indexes outside
	 * 0..size-1, so a bad index leaves the cursor where it was.
	 */
	private int currentIndex = -1;

	/** Sets up what the cursor's shuffle needs, once for all playlists. */
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when one of the tracks in the arrays is a station playlist, which only expanding turns
	 * into the streams that it lists.
	 */
	public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// types may be shorter than files. A missing type counts as null, which toType treats
			// as FILE.
			if (isExpandable(i < types.length ? types[i] : null, files[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExpandable(String type, String file) {
		// Extensions are matched without case, so radio.PLS counts as a station playlist whatever
		// its type says.
		String lower = file.toLowerCase(Locale.US);
		return toType(type) == AudioItem.Type.PLAYLIST || lower.endsWith(".pls") || lower.endsWith(".m3u");
	}

	private static AudioItem.Type toType(String type) {
		// Empty or null gives FILE. Other text is trimmed and upper-cased, so " stream" gives
		// STREAM, while an unknown name makes valueOf throw IllegalArgumentException.
		return type == null || type.length() == 0 ? AudioItem.Type.FILE : AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes, including -1, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of item i: its address. */
	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// Checking the range as well means -1 never counts as current, even while the cursor is
		// -1.
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first item that matches, so with duplicates the earlier index wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without an address are skipped, so a null uri never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Two playlists are the same list when they carry the same id, whatever their items. */
	public boolean isSame(Playlist other) {
		// A playlist with a null id is the same as no other playlist, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves the cursor on. A finished track is played again in ONE_TRACK mode; in SHUFFLE mode
	 * another track is picked at random; otherwise the next one is taken, and past the last the
	 * cursor wraps round only in ALL_TRACKS mode.
	 *
	 * @return false when the cursor stays because the list has ended (or is empty)
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a finished track repeats in ONE_TRACK mode, while a manual next moves on as usual.
		// If the cursor does not point at a track, the move goes ahead.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		// shuffle always returns true, so while shuffling a non-empty list next never reports an
		// end.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		// With three tracks and the cursor at 2, ALL_TRACKS goes to 0, and the other modes return
		// false with the cursor left at 2. From -1 the first step lands on 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves the cursor back: to a random other track in SHUFFLE mode, else to the one before, from
	 * the first to the last only in ALL_TRACKS mode.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return shuffle();
		}
		// From 0, or from -1, only ALL_TRACKS moves on, to the last track. Otherwise the cursor
		// stays.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	private boolean shuffle() {
		prepare();
		if (items.size() > 1) {
			// nextInt(size - 1) draws from one fewer than the track count, and draws at or above
			// the cursor are shifted up by one, so the current track is skipped. With four tracks
			// and the cursor at 2, draws 0, 1 and 2 give 0, 1 and 3.
			int index = random.nextInt(items.size() - 1);
			currentIndex = index >= currentIndex ? index + 1 : index;
		} else {
			// A single track is the only choice, so it is picked again.
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Builds a playlist from the four string arrays of a screen. build() expands each station
	 * playlist among the tracks (fetching it) into the streams that it lists; cancel() stops that
	 * from another thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * IDLE until tracks are added, then PENDING, RUNNING during build and DONE after it.
		 * addTracks does not overwrite CANCELLED, and build returns null whenever it sees it.
		 */
		private enum State { IDLE, PENDING, RUNNING, DONE, CANCELLED }

		public String name;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String author;
		public String link;
		public String description;
		public String imageUrl;
		public String category;
		private final String id;
		private final String packageName;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel from another thread is seen by the build loop at its next check.
		 */
		private volatile State state = State.IDLE;

		/** A new playlist whose id is made from the app's package and the name given later. */
		public PlaylistBuilder(Context context) {
			// A null id tells build to make one from the package name and the name.
			this.id = null;
			this.packageName = context.getPackageName();
		}

		/** A playlist that keeps the id (and name) of an existing one. */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			this.packageName = null;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				// Missing entries in shorter arrays fall back: the title to the file address, the
				// description to an empty text, and the type to FILE.
				String title = i < titles.length ? titles[i] : files[i];
				String description = i < descriptions.length ? descriptions[i] : "";
				String type = i < types.length ? types[i] : null;
				// A .pls or .m3u address becomes a PLAYLIST item even when its type says
				// otherwise.
				tracks.add(new AudioItem(files[i], title, description,
						isExpandable(type, files[i]) ? AudioItem.Type.PLAYLIST : toType(type)));
			}
			// A builder cancelled before its tracks are added stays cancelled.
			if (state != State.CANCELLED) {
				state = State.PENDING;
			}
			return this;
		}

		/**
		 * @return the playlist, or null when it was cancelled or a station playlist could not be
		 * fetched
		 */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// RUNNING is set without a further check, so a cancel that arrives after the check
			// above is caught only inside the loop.
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			// Without a kept id, the id is the package name, a slash and the name, so package "p"
			// and name "Jazz" give "p/Jazz", and a null name gives "p/null".
			playlist.id = id != null ? id : packageName + "/" + name;
			playlist.name = name;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			playlist.author = author;
			playlist.link = link;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			try {
				for (AudioItem track : tracks) {
					// Cancellation is checked between tracks. A fetch that is already running is
					// not interrupted, and its result is dropped at the next check.
					if (state == State.CANCELLED) {
						return null;
					}
					if (track.type == AudioItem.Type.PLAYLIST) {
						for (String stream : fetchStreams(track.uri)) {
							// Every stream of a station gets the station's title and description,
							// so one PLAYLIST entry can become several items with the same title.
							playlist.items.add(new AudioItem(stream, track.title, track.description, AudioItem.Type.STREAM));
						}
					} else {
						playlist.items.add(track);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = State.DONE;
				return null;
			}
			// A cancel that came during the last track's fetch is caught here, after the loop.
			if (state == State.CANCELLED) {
				return null;
			}
			// A finished list starts at its first track, or at -1 when it has no items.
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			state = State.DONE;
			return playlist;
		}

		/** The stream addresses that a .pls (FileN=) or .m3u (plain lines) station playlist lists. */
		private static List<String> fetchStreams(String uri) throws IOException {
			// Unlike HttpDownloads.openConnection, this uses the default connection, which follows
			// redirects only within the same protocol.
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			List<String> streams = new ArrayList<String>();
			try {
				// Any status other than 200 counts as a failed fetch, and build then returns null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.matches("(?i)file\\d+=.*")) {
						streams.add(line.substring(line.indexOf('=') + 1).trim());
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						streams.add(line);
					}
				}
			} finally {
				connection.disconnect();
			}
			// An empty station is an error, so build never returns a playlist with a station
			// silently missing.
			if (streams.isEmpty()) {
				throw new IOException("No streams in " + uri);
			}
			return streams;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** True while tracks have been added and build has not yet run. */
		public boolean isPending() {
			return state == State.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files and reads it back, with the file's
	 * modification time.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Public and volatile, so other threads can read the progress and set the state, and open
		 * respects a change made while it reads.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** The modification time of the file that open read, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist file.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void open(Context context, String filename) throws IOException {
			// A missing file makes FileInputStream throw FileNotFoundException on the next line,
			// with the state left at LOADING.
			state = LoaderState.LOADING;
			File file = new File(context.getFilesDir(), filename);
			InputStream in = new FileInputStream(file);
			try {
				timestamp = file.lastModified();
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
				Playlist read = fromJson(new JSONObject(text.toString()));
				// The result is kept only while the state is still LOADING. A state changed from
				// another thread during the read wins, and the previous playlist stays.
				if (state == LoaderState.LOADING) {
					playlist = read;
					state = LoaderState.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			File file = new File(context.getFilesDir(), filename);
			// Opening the stream empties an existing file at once, before the JSON is built.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				writer.write(toJson(playlist).toString());
				state = LoaderState.SAVED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write " + filename, e);
			} finally {
				// Closing flushes the writer, and until then the text may not be in the file.
				writer.close();
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json removes a key whose value is null, so unset fields are absent from the
			// file, and fromJson reads them back as null through optString.
			json.put("id", p.id).put("name", p.name).put("audioFolder", p.audioFolder).put("author", p.author)
					.put("link", p.link).put("description", p.description).put("imageUrl", p.imageUrl)
					.put("category", p.category).put("className", p.className).put("loadMode", p.loadMode.name())
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
					.put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("type", item.type.name()));
			}
			return json.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			// id, the three mode names, playerState, items, each item's uri and type, and
			// currentIndex are required. A missing one throws JSONException.
			p.id = json.getString("id");
			p.name = json.optString("name", null);
			p.audioFolder = json.optString("audioFolder", null);
			p.author = json.optString("author", null);
			p.link = json.optString("link", null);
			p.description = json.optString("description", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.category = json.optString("category", null);
			p.className = json.optString("className", null);
			p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
						o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			// The saved index is taken as it is, without the range check that setCurrentIndex
			// makes.
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
