/*
 * Wraps HttpURLConnection for downloads. openConnection resolves redirects by hand and returns a
 * connection whose headers are already read, hasContentType checks its MIME type, and download
 * streams its body to a file. A caller opens, checks, then downloads. download disconnects the
 * connection it is given, while a connection that is never downloaded stays for the caller to
 * close.
 */
package com.mivorio.dev137436.app445421;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a file over HTTP: opens the connection, tells its content type and copies its body to a
 * file, reporting progress to a DownloadListener that can cancel the copy.
 */
public final class HttpDownloads {

	/** Learns the size and the progress of a download, and answers whether it is cancelled. */
	public interface DownloadListener {
		/** Bytes copied between two progress reports. */
		int getProgressInterval();

		/** Reports the bytes copied so far; answering true cancels the download. */
		boolean onProgress(long progressBytes);

		/** The length of the body, or -1 when the server does not tell it. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * At most five redirects are followed, so one call sends up to six requests, and a redirect in
	 * the sixth answer throws.
	 */
	private static final int MAX_REDIRECTS = 5;

	private HttpDownloads() {
	}

	/**
	 * Opens a GET request for uri with the given Accept header (and User-Agent, when not null) and
	 * timeouts, and follows redirects, also between http and https, which HttpURLConnection does
	 * not do by itself. The answer's headers are read; the body is left to the caller. Returns null
	 * when uri is not an http or https address.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URL url = new URL(uri);
		for (int redirects = 0; ; redirects++) {
			URLConnection urlConnection = url.openConnection();
			// A non-http(s) address, such as a file: URL, opens another kind of connection, hence
			// the null. A redirect target is checked the same way on the next round.
			if (!(urlConnection instanceof HttpURLConnection)) {
				return null;
			}
			HttpURLConnection connection = (HttpURLConnection) urlConnection;
			// Redirects are followed here hop by hop, so that a hop from http to https is taken
			// too.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			// getResponseCode sends the request and reads the status line and headers, blocking
			// within the two timeouts.
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
					|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
			// A redirect status without a Location header has nowhere to go, so that 3xx answer is
			// handed back to the caller as it is.
			if (!redirect || location == null) {
				return connection;
			}
			// The connection of each hop is released before the next request is made.
			connection.disconnect();
			if (redirects >= MAX_REDIRECTS) {
				throw new ProtocolException("Too many redirects: " + uri);
			}
			url = new URL(url, location);
		}
	}

	/** Whether the answer's content type, without its parameters, is one of types (ignoring case). */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are cut off: "audio/mpeg; charset=UTF-8" gives "audio/mpeg", which then
		// matches "AUDIO/MPEG" in types.
		int end = contentType.indexOf(';');
		String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
		for (String type : types) {
			if (mimeType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body of connection to file. The listener is told the total first, then the bytes
	 * copied every getProgressInterval() bytes and once more at the end; when it answers cancelled
	 * the copy stops and the partial file is deleted. An error also deletes the partial file.
	 * Returns true when the whole body was copied. The connection is closed.
	 */
	public static boolean download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		try {
			// getContentLength gives -1 when the server sends no length, and also when the length
			// does not fit in an int.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			boolean complete = false;
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int interval = listener.getProgressInterval();
					// copied counts the bytes written. reported holds the value of copied at the
					// last report, so the gap between the two decides when the next report is due.
					long copied = 0;
					long reported = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						copied += count;
						// With an interval of 100000 and full 8192-byte reads, the first report
						// comes at 106496 bytes (13 reads) and the next at 212992. An interval of
						// zero or less reports after every read.
						if (copied - reported >= interval) {
							reported = copied;
							if (listener.onProgress(copied)) {
								// complete is still false here, so the finally below deletes the
								// partial file.
								return false;
							}
						}
					}
					// This final report comes even right after an interval report. Answering
					// cancelled here still deletes the fully copied file.
					complete = !listener.onProgress(copied);
					return complete;
				}
				finally {
					out.close();
					// An exception from read or write also leaves complete false, so a failed copy
					// deletes its file too. The output is closed before the delete.
					if (!complete) {
						file.delete();
					}
				}
			}
			finally {
				in.close();
			}
		}
		finally {
			// Runs last, after both streams are closed, on every path including cancellation and
			// errors.
			connection.disconnect();
		}
	}
}
