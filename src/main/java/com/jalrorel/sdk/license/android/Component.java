package com.jalrorel.sdk.license.android;

import java.util.Vector;

/**
 * A screen of the SDK's UI (the game's screen, a dialog): ready once it is shown, until it is disposed.
 * Its entities are its buttons, in the order they were added; its message is the text it shows.
 */
public abstract class Component {
	/**
	 * Volatile: the UI thread sets it and the SDK's thread reads it.
	 */
	volatile boolean ready = false;
	final Vector entities = new Vector();
	String message = null;

	boolean isReady() {
		return ready;
	}

	/**
	 * Only clears ready; hideDialog is what takes the screen down.
	 */
	void dispose() {
		ready = false;
	}

	protected abstract void showDialog();

	protected abstract void hideDialog();

	public void addListener(final Entity entity) {
		entities.addElement(entity);
	}

	public void removeListener(final Entity entity) {
		entities.removeElement(entity);
	}

	public void setMessage(final String message) {
		this.message = message;
	}
}
