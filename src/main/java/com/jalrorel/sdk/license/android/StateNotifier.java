package com.jalrorel.sdk.license.android;

/** The state AppContext posts: 1 once the game's Application is made and ready. */
final class StateNotifier {
	/**
	 * Volatile so that a state posted on one thread is seen on others; 0 until a post.
	 */
	static volatile int state = 0;

	static void post(final int newState) {
		state = newState;
	}
}
