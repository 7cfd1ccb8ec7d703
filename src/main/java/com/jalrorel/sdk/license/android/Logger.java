package com.jalrorel.sdk.license.android;

import android.util.Log;

/** Writes the events EventLogger queued to the device log, at each SDK tick. */
final class Logger {
	private Logger() {
	}

	static void tick() {
		// Holds the queue's lock, so events logged meanwhile wait until the queue is drained.
		synchronized (EventLogger.lines) {
			while (EventLogger.lines.size() > 0) {
				Log.i("Sdk", (String) EventLogger.lines.elementAt(0));
				EventLogger.lines.removeElementAt(0);
			}
		}
	}
}
