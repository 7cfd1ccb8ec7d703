/*
 * Stand-in for the game's player server (not in the tree, not rebuilt): a loopback HTTP server
 * that the SDK's settings point at. It keeps what it is sent and issues sessions: a request to
 * /sess gets a new session id. Nothing else is served (404).
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer extends LoopbackServer {
	/** Each request received: "path?query body". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private int sessions = 0;

	public GameServer() throws IOException {
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) >= 0;)
			body.write(b);
		final String query = exchange.getRequestURI().getRawQuery();
		final String path = exchange.getRequestURI().getPath();
		requests.add(path + (query == null ? "" : "?" + query) + " " + body);
		byte[] answer = null;
		synchronized (this) {
			if (path.equals("/sess"))
				answer = ("sess" + ++sessions).getBytes("UTF-8");
		}
		respond(exchange, answer);
	}
}
