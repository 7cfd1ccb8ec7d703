/*
 * Records a dialog's choice in PlatformHelper: the positive button gives true, any other button
 * false, and the dialog reference is cleared. onKey returns true for every key, consuming all key
 * events.
 */
package com.jalrorel.sdk.license.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

	protected ConfirmDialogListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		PlatformHelper.dialogResult = button == DialogInterface.BUTTON_POSITIVE;
		PlatformHelper.dialog = null;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}

}
