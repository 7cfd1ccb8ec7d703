package com.jalrorel.sdk.license.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections by URL; http and https give an HttpConn. */
final class ConnFactory {
	/** Access modes: read, write, both. */
	static final int READ = 1, WRITE = 2, READ_WRITE = 3;

	private ConnFactory() {
	}

	static Resource open(final String url, final int mode) throws IOException {
		final URL u = new URL(url);
		if (!u.getProtocol().startsWith("http"))
			throw new IOException("unsupported: " + url);
		final HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setDoInput((mode & READ) != 0);
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		return new HttpConn(c);
	}
}
