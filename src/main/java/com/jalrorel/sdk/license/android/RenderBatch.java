/*
 * Records draw commands, up to 2500, in submission order and sends them to OpenGL ES in flush,
 * issuing one render call per run of consecutive compatible commands. Each row holds the type (0
 * quad, 1 rect, 2 text) in [0], the texture id for quads in [1], and the vertex index from the
 * matching batch in [2]. The geometry itself lives in the three batches. flush does not clear
 * anything, so reset must follow it; flushIfNeeded does both.
 */
package com.jalrorel.sdk.license.android;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL11;

final class RenderBatch {

	private final static int MAX_OBJECTS = 2500;

	private final QuadBatch quadBatch = new QuadBatch();
	private final RectBatch rectBatch = new RectBatch();
	private final TextBatch textBatch = new TextBatch();
	/**
	 * Only the first three ints of each row are written in this class.
	 */
	private final int[][] commands = new int[MAX_OBJECTS][11];

	private int count = 0;
	private GL11 gl = null;
	private final Rect clipRect = new Rect();
	private final Rect tempRect = new Rect();

	private int lastIndex = 0, vertexIndex = 0, commandType = 0, textureId = 0, runLength = 0, runStart = 0;
	private boolean initialized = false;

	RenderBatch(GL11 gl) {
		this.gl = gl;
	}

	/**
	 * Runs before each add, so the command table and every batch are emptied before any of them
	 * would overflow.
	 */
	private final void flushIfNeeded() {
		if (count >= MAX_OBJECTS || quadBatch.isFull() || rectBatch.isFull() || textBatch.isFull()) {
			flush();
			reset();
		}
	}

	public final void flush() {
		if (count > 0) {
			// The modelview matrix is saved and set to identity during flush, then restored, so
			// the caller's transform is unchanged afterwards.
			gl.glMatrixMode(GL11.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			runLength = 0;
			runStart = 0;
			for (int i = 0; i < count; ++i) {
				commandType = commands[i][0];
				if (commandType == 0) {
					textureId = commands[i][1];
					vertexIndex = commands[i][2];
					if (runLength == 0) {
						runStart = vertexIndex;
					}
					++runLength;
					// A quad run ends at the last command, at a type change, or at a texture
					// change. For quads with textures 5, 5, 7 followed by a rect, this gives
					// render(5, start, 2), render(7, …, 1), then one rect render of length 1.
					if (i == count - 1 || commands[i + 1][0] != commandType || commands[i + 1][1] != textureId) {
						quadBatch.render(gl, textureId, runStart, runLength);
						runLength = 0;
					}
				} else if (commandType == 1) {
					vertexIndex = commands[i][2];
					if (runLength == 0) {
						runStart = vertexIndex;
					}
					++runLength;
					if (i == count - 1 || commands[i + 1][0] != commandType) {
						rectBatch.render(gl, runStart, runLength);
						runLength = 0;
					}
				} else if (commandType == 2) {
					vertexIndex = commands[i][2];
					if (runLength == 0) {
						runStart = vertexIndex;
					}
					++runLength;
					if (i == count - 1 || commands[i + 1][0] != commandType) {
						textBatch.render(gl, runStart, runLength);
						runLength = 0;
					}
				}
			}
			gl.glPopMatrix();
		}
	}

	public final void draw(final Sprite sprite, final int x, final int y, final int dx, final int dy, final int tx,
			final int ty, final int tw, final int th) {
		flushIfNeeded();
		lastIndex = quadBatch.add(sprite, x, y, dx, dy, tx, ty, tw, th);
		// A negative index means the quad batch did not store the sprite, so no command is
		// recorded for it.
		if (lastIndex >= 0) {
			commands[count][0] = 0;
			commands[count][1] = sprite.texture.id;
			commands[count][2] = lastIndex;
			++count;
		}
	}

	public final void reset() {
		count = 0;
		quadBatch.clear();
		rectBatch.clear();
		textBatch.clear();
	}

}
