package com.jalrorel.sdk.license.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/** An HTTP connection: set the method and headers, write the body, then read the answer. */
public final class HttpConn implements Resource {
	private final HttpURLConnection conn;

	HttpConn(final HttpURLConnection conn) {
		this.conn = conn;
	}

	/**
	 * Call before writing or reading: once connected, HttpURLConnection no longer lets the method
	 * change.
	 */
	public void setRequestMethod(final String method) throws IOException {
		conn.setRequestMethod(method);
	}

	public void setRequestProperty(final String key, final String value) {
		conn.setRequestProperty(key, value);
	}

	public int getResponseCode() throws IOException {
		return conn.getResponseCode();
	}

	/** The answer's length, -1 if not known. */
	public long getLength() {
		return conn.getContentLengthLong();
	}

	public DataInputStream openDataInputStream() throws IOException {
		// HttpURLConnection throws here for error answers; getResponseCode still gives their code.
		return new DataInputStream(conn.getInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		// Marks the request as having a body; HttpURLConnection then sends a GET as a POST.
		conn.setDoOutput(true);
		return new DataOutputStream(conn.getOutputStream());
	}

	@Override
	public void close() {
		conn.disconnect();
	}
}
