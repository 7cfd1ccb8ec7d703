/*
 * Stand-in for the eCap direct-billing server (not in the tree, not rebuilt): a loopback HTTP
 * server that the SDK's settings (ECAP_SURL, ECAP_PURL) point at. /status?product=p answers
 * "OK|purchases|price" (price in cents), /buy?product=p the purchase page. Nothing is paid: a
 * product's purchases stay 0 unless a test's own setPaid call pays for one. It keeps the requests
 * it gets.
 */
package com.jalrorel.sdk.license.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EcapServer extends LoopbackServer {
	/** Each request received: "path?query". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, Integer> purchases = new HashMap<String, Integer>();
	private final int price;

	public EcapServer(final int price) throws IOException {
		this.price = price;
	}

	/** Pays for one purchase of the product. */
	public synchronized void setPaid(final String product) {
		purchases.put(product, purchases.getOrDefault(product, 0) + 1);
	}

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String query = exchange.getRequestURI().getQuery();
		requests.add(path + "?" + query);
		final String product = query != null && query.startsWith("product=") ? query.substring(8) : null;
		String answer = null;
		synchronized (this) {
			if (product != null && path.equals("/status"))
				answer = "OK|" + purchases.getOrDefault(product, 0) + "|" + price;
			else if (product != null && path.equals("/buy"))
				answer = "<html><body>" + product + ": " + price + "</body></html>";
		}
		respond(exchange, answer == null ? null : answer.getBytes("UTF-8"));
	}
}
