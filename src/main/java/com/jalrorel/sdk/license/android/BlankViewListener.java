package com.jalrorel.sdk.license.android;

/**
 * Keeps the back key from closing the full-screen dialog once the purchase page is closed, as
 * BackKeyListener does: the flow's DialogTask closes it when its step is done.
 */
final class BlankViewListener extends BackKeyListener {
	BlankViewListener(final DialogTask task) {
		// Keeps the back-key rule unchanged; only the type differs.
		super(task);
	}
}
