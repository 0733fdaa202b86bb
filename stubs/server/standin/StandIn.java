// Stand-in for the outside servers the app calls: one HTTP (127.0.0.1:80) and HTTPS (:443) server that
// hands each request to the stand-in of the host its Host header names (stubs/hosts maps them here).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {

	/** Set once the servers run; JVM-wide, so a second Robolectric sandbox does not start them again. */
	public static final String STARTED = "standin.started";
	/** Key pair with a SAN for every host below; its certificate is what clients must trust. */
	public static final String KEY_STORE = "stubs/standin.p12", PASSWORD = "standin";

	private static final Map<String, HttpHandler> hosts = new HashMap<>();

	public static synchronized void start() throws Exception {
		if (System.getProperty(STARTED) != null) return;
		hosts.put("gdata.youtube.com", new GdataHandler());
		hosts.put("suggestqueries.google.com", new SuggestHandler());
		hosts.put("www.youtube.com", new YoutubeHandler());
		hosts.put("i.ytimg.com", new ThumbnailHandler());
		hosts.put(StreamHandler.HOST, new StreamHandler());
		hosts.put("www.bing.com", new BingHandler());
		hosts.put(LyricsHandler.HOST, new LyricsHandler());
		hosts.put("api.twitter.com", new TwitterHandler());
		hosts.put("127.0.0.1", new ConfigHandler());
		hosts.put("localhost", hosts.get("127.0.0.1"));
		HttpHandler dispatch = ex -> {
			try {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
				HttpHandler handler = hosts.get(host.toLowerCase());
				if (handler == null) send(ex, 404, "text/plain", "no stand-in for " + host);
				else handler.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e));
			} finally {
				ex.close();
			}
		};
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(keyStore(), PASSWORD.toCharArray());
		tls.init(keys.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (!serve(loopback, tls, dispatch)) {
			System.err.println("stand-in: ports 80/443 already taken, using the server there while it runs");
			// That server ends with its run's JVM: this one then takes the ports over.
			Thread takeOver = new Thread(() -> {
				try {
					while (!serve(loopback, tls, dispatch)) Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "stand-in take-over");
			takeOver.setDaemon(true);
			takeOver.start();
		}
		System.setProperty(STARTED, "true");
	}

	/** Serves on 127.0.0.1:80 and :443; false when another process holds either port. */
	private static boolean serve(InetAddress loopback, SSLContext tls, HttpHandler dispatch) throws Exception {
		HttpServer http;
		HttpsServer https;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		} catch (BindException e) {
			return false;
		}
		try {
			https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		} catch (BindException e) {
			http.start(); // only a started server lets its port go
			http.stop(0);
			return false;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", dispatch);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		return true;
	}

	public static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/** The request's query parameters, decoded. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}

	/** XML/HTML text escaping for element content and attributes. */
	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins on 127.0.0.1:80 and :443; hosts: " + hosts.keySet());
		Thread.currentThread().join();
	}
}
