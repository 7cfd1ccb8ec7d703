/*
 * Stand-in for the licence SDK's own licence server (not in the tree, not rebuilt): a loopback HTTP
 * server that always refuses: each check is answered 403, with no body.
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

public final class LicenseServer extends LoopbackServer {
	public LicenseServer() throws IOException {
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
