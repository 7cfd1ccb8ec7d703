package com.jalrorel.sdk.license.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps the back key from closing the full-screen dialog under the purchase flow: the flow's
 * DialogTask closes it when its step is done.
 */
class BackKeyListener implements DialogInterface.OnKeyListener {
	BackKeyListener(final DialogTask task) {
	}

	@Override
	public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		// Returning true consumes the back key; every other key is left to the dialog.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
