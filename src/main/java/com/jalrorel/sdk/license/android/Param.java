package com.jalrorel.sdk.license.android;

/** A button or choice of a request: its label. */
public final class Param {
	final String label;

	/**
	 * Only the label is kept; icon, action and extra are not stored.
	 */
	Param(final String label, final Object icon, final Object action,
			final Object extra) {
		this.label = label;
	}
}
