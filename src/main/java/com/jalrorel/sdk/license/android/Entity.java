package com.jalrorel.sdk.license.android;

/**
 * An entity of a form; slots is written by ConfigHolder.
 */
final class Entity {

	static final byte[][] slots = new byte[3][];
}
