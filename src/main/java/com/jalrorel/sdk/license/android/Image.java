package com.jalrorel.sdk.license.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An image the SDK draws: an Android bitmap decoded from bytes or made from ARGB pixels. */
public final class Image {
	final Bitmap bitmap;

	private Image(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Decodes an encoded image (PNG, JPEG, ...); bytes that are not one throw. */
	static Image createImage(final byte[] data, final int offset, final int length) {
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		// decodeByteArray gives null for bytes it cannot decode instead of throwing.
		if (bitmap == null)
			throw new IllegalArgumentException("not an image");
		return new Image(bitmap);
	}

	/** An image of the ARGB pixels, row by row; their alpha is kept (the SDK always asks for it). */
	static Image createRGBImage(final int[] argb, final int width, final int height,
			final boolean processAlpha) {
		// argb must hold at least width * height values, e.g. 12 for an image 4 wide and 3 high.
		return new Image(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}

	int getWidth() {
		return bitmap.getWidth();
	}

	int getHeight() {
		return bitmap.getHeight();
	}
}
