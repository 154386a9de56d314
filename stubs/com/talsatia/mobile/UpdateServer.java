/*
 * Replacement for the app's update web server, for runs and tests on this machine: serves the files of one folder
 * over HTTP on 127.0.0.1, each answer with its Content-Length. stubs/update holds the config file that
 * MainActivity.GetServerVer reads (versionCode:<n>, UTF-16) and the file that it downloads as the package.
 */
package com.talsatia.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	/** Starts serving folder on 127.0.0.1; port 0 takes a free port. Returns the base URL, ending in "/". */
	public static String Start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				System.out.println("Update server GET " + exchange.getRequestURI().getPath());
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
