package com.jalrorel.sdk.license.android;

/**
 * A button of a form: its label, its type (4 confirms, 3 cancels) and its place; slots is
 * written by ConfigHolder.
 */
final class Entity {

	/**
	 * Three rows, null until ConfigHolder fills them.
	 */
	static final byte[][] slots = new byte[3][];
	final String label;
	final int type, priority;

	Entity(final String label, final int type, final int priority) {
		this.label = label;
		this.type = type;
		this.priority = priority;
	}
}
