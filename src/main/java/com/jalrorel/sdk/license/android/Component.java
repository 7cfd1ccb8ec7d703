package com.jalrorel.sdk.license.android;

/** A screen of the SDK's UI (the game's screen, a dialog): ready once it is shown, until it is disposed. */
public abstract class Component {
	volatile boolean ready = false;

	boolean isReady() {
		return ready;
	}

	void dispose() {
		ready = false;
	}
}
