package com.jalrorel.sdk.license.android;

/** A value for a Controller to take, handed to a DelegatingTask. */
final class ControllerAction {
	/**
	 * The controller that is to take value.
	 */
	final Controller owner;
	final Object value;

	ControllerAction(final Controller owner, final Object value) {
		this.owner = owner;
		this.value = value;
	}
}
