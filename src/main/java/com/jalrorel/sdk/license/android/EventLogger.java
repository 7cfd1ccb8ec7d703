package com.jalrorel.sdk.license.android;

import java.util.Vector;

/** Queues the SDK's events (id and parameters); Logger writes them out at the next tick. */
final class EventLogger {
	static final Vector lines = new Vector();

	private EventLogger() {
	}

	static void log(final String id, final String[] params) {
		final StringBuffer line = new StringBuffer(id);
		// Example: "buy" with {"a", "b"} queues "buy: a, b"; null params queue only the id.
		for (int i = 0; params != null && i < params.length; i++)
			line.append(i == 0 ? ": " : ", ").append(params[i]);
		lines.addElement(line.toString());
	}
}
