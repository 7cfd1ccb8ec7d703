package com.jalrorel.sdk.license.android;

/**
 * The licence check's third back-end (type 3). Its service is not in the tree, so a check started
 * here finds none and ends in an error.
 */
final class SessionControl {
	private SessionControl() {
	}

	static void start() {
		// This text becomes LicenseCheckTask.lastError, and the state is set to STATE_ERROR.
		new ResultCallback().onResult("no session service");
	}

	static void stop() {
	}
}
