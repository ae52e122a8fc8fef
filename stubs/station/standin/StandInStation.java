// Stand-in for the outside servers that the app reaches, for tests and tries here: the station's
// stream with its ICY titles, its load balancer's Oops page, and the track-info service at
// metadata.example with its cover images. It runs on 127.0.0.1, port 0, and points the JVM's
// http.proxyHost/http.proxyPort at itself, so the app's own addresses stay as they are. The
// tracks come from tracks.txt beside this file; the track on air changes every trackMillis.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Each request is routed by its host and address in handle. Track-info queries and cover paths go
 * to info and the cover folder, and addresses in full get the Oops page. Everything else becomes
 * an endless stream whose titles follow onAir until stop clears running.
 */
public class StandInStation implements HttpHandler {
	private static final int METAINT = 1024;
	private static final File FOLDER = new File("stubs/station");
	private static final String INFO_HOST = "metadata.example";
	/** artist, track, album, lyric, album cover, artist image; a track with no album is unknown to the track-info service. */
	private final List<String[]> tracks = new ArrayList<>();
	private final long trackMillis;
	private final long startMillis = System.currentTimeMillis();
	private final HttpServer server;
	private volatile boolean running = true;
	/** Stream addresses whose listener limit is reached: the load balancer answers them with its Oops page. */
	public final Set<String> full = ConcurrentHashMap.newKeySet();

	public StandInStation(long trackMillis) throws IOException {
		this.trackMillis = trackMillis;
		for (String line : Files.readAllLines(new File(FOLDER, "tracks.txt").toPath())) {
			if (!line.startsWith("#")) {
				tracks.add(line.split("\t", -1));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		running = false;
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public String[] onAir() {
		return tracks.get((int) ((System.currentTimeMillis() - startMillis) / trackMillis % tracks.size()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		if (INFO_HOST.equals(uri.getHost()) && uri.getPath().startsWith("/cover/")) {
			send(exchange, "image/png", Files.readAllBytes(new File(FOLDER, uri.getPath().substring(7)).toPath()));
		} else if (INFO_HOST.equals(uri.getHost())) {
			String query = URLDecoder.decode(uri.getRawQuery().replaceFirst("^metadata=", ""), "UTF-8");
			send(exchange, "text/xml; charset=UTF-8", info(query).getBytes(StandardCharsets.UTF_8));
		} else if (full.contains(uri.toString())) {
			send(exchange, "text/html", "<html><body><h1>Oops!</h1><p>All listener slots are taken.</p></body></html>".getBytes());
		} else {
			stream(exchange);
		}
	}

	private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The track-info answer in the shape that RaltatorXMLParser reads. */
	private String info(String query) {
		for (String[] t : tracks) {
			if (t.length > 2 && query.equals(t[0] + " - " + t[1])) {
				return "<infomusic><track><title>" + escape(t[1]) + "</title></track>"
						+ "<artist><name>" + escape(t[0]) + "</name>" + images(t[5]) + "</artist>"
						+ "<album><title>" + escape(t[2]) + "</title>" + images(t[4]) + "</album>"
						+ "<lyric>" + escape(t[3]) + "</lyric></infomusic>";
			}
		}
		return "<infomusic/>";
	}

	/** No image elements at all when there is no file. */
	private String images(String file) {
		StringBuilder xml = new StringBuilder();
		for (String size : file.isEmpty() ? new String[0] : new String[] {"small", "medium", "large", "extralarge"}) {
			xml.append("<image size=\"").append(size).append("\">http://" + INFO_HOST + "/cover/" + file + "</image>");
		}
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Audio bytes with an ICY StreamTitle block every METAINT bytes when the client asks for them. */
	private void stream(HttpExchange exchange) throws IOException {
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (icy) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			while (running) {
				// The audio is all zero bytes rather than MPEG frames as a real station sends, so
				// only the byte count and the spacing of the metadata match a real stream.
				out.write(new byte[METAINT]);
				if (icy) {
					String[] track = onAir();
					byte[] meta = ("StreamTitle='" + track[0] + " - " + track[1] + "';").getBytes(StandardCharsets.UTF_8);
					int blocks = (meta.length + 15) / 16;
					out.write(blocks);
					out.write(Arrays.copyOf(meta, blocks * 16));
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
