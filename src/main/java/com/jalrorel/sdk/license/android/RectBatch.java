package com.jalrorel.sdk.license.android;

import javax.microedition.khronos.opengles.GL11;

/**
 * Plain rectangles of a RenderBatch: quads drawn with texturing off.
 */
final class RectBatch extends QuadBatch {

	void render(GL11 gl, int start, int count) {
		// Texturing is switched on again afterwards for the textured batches drawn next.
		gl.glDisable(GL11.GL_TEXTURE_2D);
		drawQuads(gl, start, count);
		gl.glEnable(GL11.GL_TEXTURE_2D);
	}
}
