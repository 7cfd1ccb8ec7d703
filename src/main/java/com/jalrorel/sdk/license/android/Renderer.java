package com.jalrorel.sdk.license.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws on an Android canvas; the clip is set, not narrowed. Angles are in degrees,
 * counter-clockwise from three o'clock, and colours are RGB, drawn opaque.
 */
public class Renderer {
	final Canvas canvas;
	private final int base;
	private final Paint paint = new Paint();

	public Renderer(final Canvas canvas) {
		this.canvas = canvas;
		// setClip restores to this saved count, so each clip replaces the last one instead of
		// narrowing it.
		base = canvas.save();
	}

	public void setClip(final int x, final int y, final int width, final int height) {
		canvas.restoreToCount(base);
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void setColor(final int rgb) {
		// The alpha byte is forced to 0xff, so any alpha in rgb is ignored.
		paint.setColor(0xff000000 | rgb);
	}

	/** Fills the arc of the oval in the box from start, arc degrees on. */
	public void fillArc(final int x, final int y, final int width, final int height,
			final int start, final int arc) {
		// Android measures angles clockwise, so start and arc are negated. Passing true draws a
		// filled slice through the centre.
		canvas.drawArc(new RectF(x, y, x + width, y + height), -start, -arc, true, paint);
	}

	/** Draws the image with its top-left corner at x, y (anchor 20, top left, is the one used). */
	public void drawImage(final Image image, final int x, final int y, final int anchor) {
		// The anchor is not read.
		canvas.drawBitmap(image.bitmap, x, y, null);
	}
}
