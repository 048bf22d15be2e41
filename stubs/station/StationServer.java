/*
 * A stand-in for internet radio stations, not a real station. It is a small HTTP server on a loopback
 * port that the JVM reaches as its HTTP proxy (http.proxyHost/http.proxyPort), so requests for station
 * hosts under .example come here and never leave the machine. Per station host H it serves:
 *   http://H/stream       a bounded stream of audio/mpeg bytes, counted as a listener while open
 *   http://H/listen.pls   a station playlist (.pls) listing http://H/stream
 *   http://H/listen.m3u   the same as .m3u
 *   http://H/7.html       the SHOUTcast page: current,status,peak,max,unique,bitrate,song, its listener
 *                         figures counted from this server's own stream connections
 * Other paths: files given with putFile, then files under filesDir/H/path, else 404. Unknown host: 502.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

	public static class Station {
		public String host, name, song;
		/** Its /7.html answers a page that is not the SHOUTcast body. */
		public boolean badPage;
		/** The server answers, but has no /7.html (404). */
		public boolean noPage;
		private int current, peak;
		private final Set<String> unique = new HashSet<>();

		public Station(String host, String name, String song) {
			this.host = host;
			this.name = name;
			this.song = song;
		}
	}

	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	private static final int CHUNK = 1024, CHUNKS = 32, CHUNK_DELAY_MS = 25;

	private final Map<String, Station> stations = new ConcurrentHashMap<>();
	private final Map<String, Object[]> files = new ConcurrentHashMap<>();
	private final File filesDir;
	private HttpServer server;
	private ExecutorService executor;
	private boolean proxySet;

	public StationServer(List<Station> stations, File filesDir) {
		for (Station s : stations)
			this.stations.put(s.host.toLowerCase(Locale.ROOT), s);
		this.filesDir = filesDir;
	}

	public StationServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "station-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void proxyThisJvm() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		proxySet = true;
	}

	public void putFile(String host, String path, byte[] body, String contentType) {
		files.put(host.toLowerCase(Locale.ROOT) + path, new Object[] {body, contentType});
	}

	public void close() {
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		if (proxySet) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxySet = false;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
					host = host.substring(0, host.lastIndexOf(':'));
			}
			host = host == null ? "" : host.toLowerCase(Locale.ROOT);
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			Station st = stations.get(host);
			Object[] file = files.get(host + path);
			File local = filesDir == null ? null : new File(new File(filesDir, host), path);
			if (file != null) {
				send(ex, 200, (String) file[1], (byte[]) file[0]);
			} else if (st == null && (local == null || !local.isFile())) {
				send(ex, 502, "text/plain", ("Cannot reach " + host + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (st != null && path.equals("/stream")) {
				stream(ex, st);
			} else if (st != null && path.equals("/listen.pls")) {
				send(ex, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1=http://" + st.host
						+ "/stream\nTitle1=" + st.name + "\nLength1=-1\nVersion=2\n"));
			} else if (st != null && path.equals("/listen.m3u")) {
				send(ex, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1," + st.name + "\nhttp://" + st.host + "/stream\n"));
			} else if (st != null && path.equals("/7.html") && !st.noPage) {
				String body;
				if (st.badPage) {
					body = "<html><body>Invalid resource</body></html>";
				} else synchronized (st) {
					// The status field is always 1, and the maximum and bitrate are fixed at 32
					// and 128, where a SHOUTcast server reports its stream status, its configured
					// listener limit and its source's bitrate.
					body = "<html><body>" + st.current + ",1," + st.peak + "," + MAX_LISTENERS + ","
							+ st.unique.size() + "," + BITRATE + "," + st.song + "</body></html>";
				}
				send(ex, 200, "text/html", text(body));
			} else if (local != null && local.isFile()) {
				String type = local.getName().toLowerCase(Locale.ROOT).endsWith(".mp3") ? "audio/mpeg"
						: URLConnection.guessContentTypeFromName(local.getName());
				send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(local.toPath()));
			} else {
				send(ex, 404, "text/html", text("<html><body>Not found</body></html>"));
			}
		} finally {
			ex.close();
		}
	}

	/** Bounded audio stream, sent in paced chunks; the station counts it as a listener while it runs. */
	private void stream(HttpExchange ex, Station st) throws IOException {
		synchronized (st) {
			st.current++;
			st.peak = Math.max(st.peak, st.current);
			st.unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.getResponseHeaders().set("icy-name", st.name);
			ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			byte[] chunk = new byte[CHUNK];
			// The stream ends after 32 chunks of 1024 bytes paced 25 ms apart, about 0.8 s, unlike
			// a live station, whose stream runs until the listener leaves; after each frame sync
			// the bytes are zeros, not audio.
			for (int i = 0; i < CHUNKS; i++) {
				chunk[0] = (byte) 0xFF; // an MPEG frame sync at each chunk's start
				chunk[1] = (byte) 0xFB;
				out.write(chunk);
				out.flush();
				Thread.sleep(CHUNK_DELAY_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (st) {
				st.current--;
			}
		}
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
