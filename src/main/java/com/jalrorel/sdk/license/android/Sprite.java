package com.jalrorel.sdk.license.android;

/**
 * An image that RenderBatch draws from: areas of its texture.
 */
final class Sprite {

	/**
	 * Final: a sprite never changes texture.
	 */
	final Texture texture;

	Sprite(Texture texture) {
		this.texture = texture;
	}
}
