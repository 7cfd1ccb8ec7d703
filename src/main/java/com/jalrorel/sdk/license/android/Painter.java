package com.jalrorel.sdk.license.android;

/** What the RequestHandle paints with: the renderer of the frame being drawn. */
final class Painter {
	Renderer graphics;

	Painter(final Renderer graphics) {
		this.graphics = graphics;
	}

	/**
	 * Points the painter at the renderer of the next frame.
	 */
	void setTarget(final Renderer graphics) {
		this.graphics = graphics;
	}
}
