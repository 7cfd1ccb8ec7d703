package com.jalrorel.sdk.license.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Textured quads of a RenderBatch, two triangles each, in the direct buffers that GL11 draws from.
 * A quad's index is its position in the batch.
 */
class QuadBatch {

	/**
	 * Each quad is 6 vertices of 2 floats, which is 12 floats or 48 bytes. One buffer holds 512 ×
	 * 48 = 24576 bytes.
	 */
	final static int CAPACITY = 512;

	private final FloatBuffer vertices = newBuffer();
	private final FloatBuffer texCoords = newBuffer();
	private int size = 0;

	private static FloatBuffer newBuffer() {
		// GL's pointer calls read direct buffers in the platform's byte order.
		return ByteBuffer.allocateDirect(CAPACITY * 12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Queues the sprite's texture area (tx, ty, tw, th) drawn at (x, y) in the size (dx, dy), all in
	 * pixels, and returns the quad's index, or -1 when the batch is full.
	 */
	final int add(Sprite sprite, int x, int y, int dx, int dy, int tx, int ty, int tw, int th) {
		if (isFull()) {
			return -1;
		}
		final float w = sprite.texture.width, h = sprite.texture.height;
		put(vertices, size, x, y, x + dx, y + dy);
		// Texture coordinates are scaled by the texture size to 0..1. For example, tx 32 in a
		// texture 128 wide gives 0.25.
		put(texCoords, size, tx / w, ty / h, (tx + tw) / w, (ty + th) / h);
		return size++;
	}

	private static void put(FloatBuffer buffer, int quad, float left, float top, float right, float bottom) {
		buffer.position(quad * 12);
		// The two triangles are (left,top),(right,top),(left,bottom) and
		// (right,top),(right,bottom),(left,bottom).
		buffer.put(left).put(top).put(right).put(top).put(left).put(bottom);
		buffer.put(right).put(top).put(right).put(bottom).put(left).put(bottom);
		// Position goes back to 0 so that the GL pointer calls read from the first quad.
		buffer.position(0);
	}

	final void render(GL11 gl, int textureId, int start, int count) {
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		drawQuads(gl, start, count);
	}

	final void drawQuads(GL11 gl, int start, int count) {
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoords);
		// start and count are in quads, at 6 vertices each.
		gl.glDrawArrays(GL11.GL_TRIANGLES, start * 6, count * 6);
	}

	final boolean isFull() {
		// clear only resets size. Old quad data stays in the buffers until add overwrites it.
		return size >= CAPACITY;
	}

	final void clear() {
		size = 0;
	}
}
