package com.jalrorel.sdk.license.android;

/**
 * Keeps the back key from closing the purchase flow's progress dialog, as BackKeyListener does:
 * the flow's DialogTask closes it when its step is done.
 */
final class ProgressCancelListener extends BackKeyListener {
	/**
	 * The task passed here is the one whose step closes the dialog when it is done.
	 */
	ProgressCancelListener(final DialogTask task) {
		super(task);
	}
}
