/*
 * Stand-in for the maker's servers (gamecenter.example, service.example, m.games.example,
 * engine.data.gamecenter.example). stubs/hosts points those names at 127.0.0.1, where this serves
 * the files of a folder on port 80 (http) and 443 (https): <root>/<host name>/<path>. A query
 * string is ignored and a path that ends in / gets the file "index" of that folder. The root is the
 * system property stub.server.root (stubs/server by default); a run or a test may point it at
 * another folder. The https certificate is the key store stub.server.keystore (made by the build,
 * password stub.server.password), which the JVM trusts through javax.net.ssl.trustStore.
 */
package info.selnorex.stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static HttpServer server;
	private static volatile File root;
	/** The URL of each request, without its query, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	public static synchronized void start() throws Exception {
		resetRoot();
		if (server != null) {
			return;
		}
		HttpHandler handler = exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + path;
			requests.add(url);
			File file = new File(new File(root, host), path.endsWith("/") ? path + "index" : path);
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			if (!inside || !file.isFile()) {
				System.out.println("[server] 404 " + url);
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			System.out.println("[server] 200 " + url + " (" + body.length + " bytes)");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 16);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer each : new HttpServer[] { server, secure }) {
			each.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			each.createContext("/", handler);
			each.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stub.server.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	public static void setRoot(File dir) {
		root = dir;
	}

	public static void resetRoot() {
		root = new File(System.getProperty("stub.server.root", "stubs/server"));
		requests.clear();
	}
}
