/*
 * Stand-in for the maker's servers (gamecenter.example, service.example, m.games.example,
 * engine.data.gamecenter.example). stubs/hosts points those names at 127.0.0.1, where this serves
 * the files of a folder on port 80: <root>/<host name>/<path>. A query string is ignored and a
 * path that ends in / gets the file "index" of that folder. The root is the system property
 * stub.server.root (stubs/server by default); a run or a test may point it at another folder.
 */
package info.selnorex.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
	private static HttpServer server;
	private static volatile File root;
	/** The host and path of each request, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	public static synchronized void start() throws Exception {
		resetRoot();
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 16);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			requests.add(host + path);
			File file = new File(new File(root, host), path.endsWith("/") ? path + "index" : path);
			boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
			if (!inside || !file.isFile()) {
				System.out.println("[server] 404 " + host + path);
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			System.out.println("[server] 200 " + host + path + " (" + body.length + " bytes)");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static void setRoot(File dir) {
		root = dir;
	}

	public static void resetRoot() {
		root = new File(System.getProperty("stub.server.root", "stubs/server"));
		requests.clear();
	}
}
