package com.jalrorel.sdk.license.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps the back key from closing the purchase flow's progress dialog: the flow's DialogTask
 * closes it when its step is done.
 */
final class ProgressCancelListener implements DialogInterface.OnKeyListener {
	ProgressCancelListener(final DialogTask task) {
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
