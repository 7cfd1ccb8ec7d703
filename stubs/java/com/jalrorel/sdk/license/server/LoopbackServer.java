/*
 * The loopback HTTP server that the stand-ins for the SDK's servers (GameServer, LicenseServer,
 * EcapServer) run on: a free port on this machine, every path handed to the stand-in.
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class LoopbackServer implements HttpHandler {
	private final HttpServer server;

	LoopbackServer() throws IOException {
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

	/** Answers 200 with the body, or 404 with none when there is no body. */
	static void respond(final HttpExchange exchange, final byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		final OutputStream out = exchange.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}
}
