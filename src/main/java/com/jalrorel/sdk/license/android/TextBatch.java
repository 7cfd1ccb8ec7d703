package com.jalrorel.sdk.license.android;

import javax.microedition.khronos.opengles.GL11;

/**
 * Glyph quads of a RenderBatch, drawn from the font texture that is bound.
 */
final class TextBatch extends QuadBatch {

	/**
	 * Binds nothing, so the font texture must already be bound.
	 */
	void render(GL11 gl, int start, int count) {
		drawQuads(gl, start, count);
	}
}
