package com.jalrorel.sdk.license.android;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections by URL; http and https give an HttpConn. */
final class ConnFactory {
	/** The access mode bit for reading (J2ME: 1 read, 2 write, 3 both). */
	static final int READ = 1;

	private ConnFactory() {
	}

	static Resource open(final String url, final int mode) throws IOException {
		final URL u = new URL(url);
		// Only URLs whose protocol starts with "http" reach the cast below; any other throws.
		if (!u.getProtocol().startsWith("http"))
			throw new IOException("unsupported: " + url);
		final HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setDoInput((mode & READ) != 0);
		// Connecting and reading each give up after 20 seconds.
		c.setConnectTimeout(20000);
		c.setReadTimeout(20000);
		return new HttpConn(c);
	}
}
