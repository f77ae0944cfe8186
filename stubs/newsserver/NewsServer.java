// Stand-in for the three news servers the app names, which can't be had here: the apps server
// (CListMoreApps), the newspapers server (TabNationalNewsFragment) and the RSS server
// (RssFeedFragment, CListRSSFeedActivity). One HTTP server on 127.0.0.1 answers for all of them
// from the data files beside this one; the app reaches it through the JVM's proxy setting
// (useAsProxy), so the URLs in the app stay as they are.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class NewsServer {
	private final File data;
	private final HttpServer server;

	/* data: the folder with apps.json, papers/, rss/ and files/ */
	public NewsServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/* points http.proxyHost and http.proxyPort at this server */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		if (exchange.getRequestMethod().equals("POST")) {
			// The app posts one URL-encoded form field, REQUEST_TYPE=REQUIRED_ITEM. Like a form
			// handler, the server reads the body only when its content type says it is a form.
			String body = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII) : "";
			String[] field = body.split("=", 2);
			answer = answer(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		} else {
			// Icons and feeds by the last part of their path.
			String path = exchange.getRequestURI().getPath();
			answer = read(new File(data, "files/" + path.substring(path.lastIndexOf('/') + 1)));
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		}
		exchange.close();
	}

	private byte[] answer(String requestType, String item) throws IOException {
		// Countries and regions are looked up lower-cased and without spaces, "United States" in
		// papers/unitedstates.json. One that is not there gets an empty array.
		String key = item.trim().replace(" ", "").toLowerCase();
		switch (requestType) {
		case "DEVELOPER_APPS":
			return read(new File(data, "apps.json"));
		case "RSS_FEED":
			return orEmpty(read(new File(data, "rss/" + key + ".json")));
		case "NEWS_PAPERS":
			// The newspapers answer is the hex digits of the base64 of the JSON.
			byte[] base64 = Base64.getEncoder().encode(orEmpty(read(new File(data, "papers/" + key + ".json"))));
			StringBuilder hex = new StringBuilder();
			for (byte b : base64)
				hex.append(String.format("%02x", b));
			return hex.toString().getBytes(StandardCharsets.US_ASCII);
		default:
			return null;
		}
	}

	private static byte[] orEmpty(byte[] json) {
		return json != null ? json : "[]".getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
