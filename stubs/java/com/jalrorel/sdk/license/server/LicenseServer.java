/*
 * Stand-in for the licence SDK's own licence server (not in the tree, not rebuilt): a loopback HTTP
 * server that always refuses: each check is answered 403, with no body.
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenseServer implements HttpHandler {
	private final HttpServer server;

	public LicenseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final InputStream in = exchange.getRequestBody();
		while (in.read() >= 0)
			;
		exchange.sendResponseHeaders(403, -1);
		exchange.close();
	}
}
