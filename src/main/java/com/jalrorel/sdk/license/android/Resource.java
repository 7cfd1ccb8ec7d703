package com.jalrorel.sdk.license.android;

import java.io.IOException;

/** A connection ConnFactory opened. */
public interface Resource {
	/**
	 * Callers must handle the IOException that closing may throw.
	 */
	void close() throws IOException;
}
