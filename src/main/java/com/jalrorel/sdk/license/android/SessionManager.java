package com.jalrorel.sdk.license.android;

/** Makes player states, each with what was saved on the device, and keeps the current one. */
final class SessionManager {
	/**
	 * Held while making or reading the current state, so two threads never each make one.
	 */
	static final Object SESSION_LOCK = new Object();
	private static StateHolder current = null;

	private SessionManager() {
	}

	/**
	 * Makes and loads a fresh state on every call; only current() keeps one.
	 */
	static StateHolder create() {
		final StateHolder state = new PlayerSession();
		state.load();
		return state;
	}

	/** The current player's state, made on first use. */
	static StateHolder current() {
		synchronized (SESSION_LOCK) {
			if (current == null)
				current = create();
			return current;
		}
	}
}
