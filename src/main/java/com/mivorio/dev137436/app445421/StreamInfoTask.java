/*
 * Runs one HTTP GET off the main thread and hands the result back on it. doInBackground derives
 * the page address from the stream address, then fetches and parses the page. When it has no stats
 * it records an error code in a field. onPostExecute reads that field and calls the listener,
 * first onError and then onStats. uri and errorCode are written in the background and read after
 * it finishes, and an AsyncTask runs only once, so each lookup needs a new task.
 */
package com.mivorio.dev137436.app445421;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the server of a stream (execute(streamUri)) for its SHOUTcast /7.html page and reports the
 * station's figures. On failure the listener gets onError(uri, code) and then
 * onStats(ShoutcastStats.none()); the codes are {@link #BAD_PAGE}, {@link #NO_PAGE} and
 * {@link #NO_CONNECTION}.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastStats> {
	/** The server sent a page that is not the seven figures. */
	static final int BAD_PAGE= -1;
	/** The server could not be reached or the reading failed. */
	static final int NO_CONNECTION= -2;
	/** The server answered without the page (not 200 OK). */
	static final int NO_PAGE= -3;

	interface Listener {
		void onStats(ShoutcastStats stats);
		void onError(String uri, int code);
	}

	// SHOUTcast servers send their player page, not the figures, to clients that are not browsers.
	private static final String USER_AGENT= "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MS= 15000;

	private final Listener listener;
	private String uri;
	private int errorCode;

	StreamInfoTask(Listener listener) {
		this.listener= listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... params) {
		// Kept in a field so that onPostExecute can name the uri in onError.
		uri= params[0];
		HttpURLConnection connection= null;
		try {
			URL stream= new URL(uri);
			URL page= new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection= (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// getResponseCode throws IOException when the server cannot be reached, and the catch
			// below turns that into NO_CONNECTION.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode= NO_PAGE;
				return null;
			}
			ShoutcastStats stats= parse(read(connection.getInputStream()));
			// A 200 answer whose body does not parse counts as BAD_PAGE.
			if (stats == null) errorCode= BAD_PAGE;
			return stats;
		} catch (IOException e) {
			errorCode= NO_CONNECTION;
			return null;
		} finally {
			// Runs on every path, including the early return for a non-200 answer.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		if (stats == null) {
			listener.onError(uri, errorCode);
			// A failure still ends in onStats with the shared NONE instance, so a listener can
			// compare by reference.
			stats= ShoutcastStats.none();
		}
		listener.onStats(stats);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out= new ByteArrayOutputStream();
			byte[] buffer= new byte[4096];
			for (int n; (n= in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			// Decodes the body as UTF-8, whatever charset the server states.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Reads "current,status,peak,max,unique,bitrate,song" from the page's body; the song may
	 * hold commas.
	 *
	 * @return the stats, or null when the page is not such a body.
	 */
	private static ShoutcastStats parse(String html) {
		String lower= html.toLowerCase(Locale.US);
		// Searching the lower-cased copy lets "<BODY>" match too. The indexes are then used on the
		// original text, so the song keeps its case.
		int start= lower.indexOf("<body>");
		int end= lower.indexOf("</body>");
		// A missing tag, or a closing tag that comes before the opening one, means the page is not
		// a stats body.
		if (start < 0 || end < start) return null;
		// 6 is the length of "<body>". The limit of 7 leaves every comma after the sixth in the
		// song, so "12,1,40,100,30,128,A, B" gives the song "A, B".
		String[] parts= html.substring(start + 6, end).split(",", 7);
		if (parts.length < 7) return null;
		try {
			// Each figure is trimmed of spaces, while the song is kept exactly as sent. A figure
			// that is not an int, such as "" or "1.5", throws and gives null.
			return new ShoutcastStats(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
					Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
