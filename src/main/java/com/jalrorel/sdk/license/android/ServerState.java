package com.jalrorel.sdk.license.android;

/** Whether ServerClient has been set up in this process. */
final class ServerState {
	/**
	 * Static, so it goes back to false only with a new process.
	 */
	static boolean initialized = false;

	private ServerState() {
	}
}
