package com.jalrorel.sdk.license.android;

import java.util.Hashtable;

/** The game run by the SDK: its properties, and its work to run while the SDK waits. */
public class Application {
	protected final Hashtable properties = new Hashtable();

	public String getAppProperty(final String key) {
		// Null for a key never set; a non-String value would throw ClassCastException.
		return (String) properties.get(key);
	}

	/** Loads the state the game kept; the game's own class overrides it. */
	public void load(final DataReader in) throws java.io.IOException {
	}

	/** Runs the game's pending work; the game's own class overrides it. */
	public void processPending() {
	}
}
