package com.jalrorel.sdk.license.android;

import android.app.Dialog;
import android.content.Context;

/** A dialog that shows a BrowserView; closing it dismisses it. */
final class BrowserDialog extends Dialog {
	BrowserDialog(final Context context) {
		// The full-screen theme with no title bar lets the browser cover the whole screen.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	void close() {
		dismiss();
	}
}
