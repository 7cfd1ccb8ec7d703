package com.jalrorel.sdk.license.android;

import android.graphics.Canvas;

/** Draws on an Android canvas; the clip is set, not narrowed. */
public class Renderer {
	final Canvas canvas;
	private final int base;

	public Renderer(final Canvas canvas) {
		this.canvas = canvas;
		base = canvas.save();
	}

	public void setClip(final int x, final int y, final int width, final int height) {
		canvas.restoreToCount(base);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}
}
