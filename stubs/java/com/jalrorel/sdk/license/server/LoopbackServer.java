/*
 * The loopback HTTP server that the stand-ins for the SDK's servers (GameServer, LicenseServer,
 * EcapServer) run on: a free port on this machine, every path handed to the stand-in.
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
}
