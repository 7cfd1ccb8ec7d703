package com.jalrorel.sdk.license.android;

/**
 * A GL texture: its name and its size in pixels.
 */
final class Texture {

	final int id;
	final int width;
	final int height;

	/**
	 * Only holds values; nothing here makes or deletes the GL texture.
	 */
	Texture(int id, int width, int height) {
		this.id = id;
		this.width = width;
		this.height = height;
	}
}
