/*
 * Stand-in for urplay.se, which is out of reach here. It serves the files of a folder (stubs/site
 * unless a second argument names another) by request path, whatever host was asked for, so that
 * it works as the JVM's http proxy: run it with `java stubs/UrPlaySite.java PORT` and start the
 * app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. "/" serves index.html, a missing
 * file gets 404 and the paths listed in forbidden.txt get 403 (videos refused outside Sweden).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class UrPlaySite {

	public static HttpServer start(int port, Path root) throws IOException {
		Path base = root.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Path file = base.resolve((path.endsWith("/") ? path + "index.html" : path).substring(1)).normalize();
			Path forbidden = base.resolve("forbidden.txt");
			List<String> refused = Files.exists(forbidden) ? Files.readAllLines(forbidden) : List.of();
			byte[] body = new byte[0];
			int status = 404;
			if (refused.contains(path))
				status = 403;
			else if (file.startsWith(base) && Files.isRegularFile(file)) {
				status = 200;
				body = Files.readAllBytes(file);
				String name = file.toString();
				exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=UTF-8"
						: name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl; charset=UTF-8" : "application/octet-stream");
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/site"));
		System.out.println("urplay.se stand-in on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
