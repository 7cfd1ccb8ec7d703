package com.jalrorel.sdk.license.android;

/** A text handed to a request: a title or a message. */
public final class StringValue {
	/**
	 * Kept as given, null included.
	 */
	final String text;

	StringValue(final String text) {
		this.text = text;
	}
}
