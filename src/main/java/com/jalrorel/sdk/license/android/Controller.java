package com.jalrorel.sdk.license.android;

/** Holds the value that the last DelegatingTask run for it handed on. */
final class Controller {
	Object value = null;

	/** Sets the controller's value; returns it. */
	static Object setValue(final Controller controller, final Object value) {
		// Returns the value, so a caller can set it and use it in one expression.
		return controller.value = value;
	}
}
