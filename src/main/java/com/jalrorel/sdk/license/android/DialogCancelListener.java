/*
 * Click handler that cancels the dialog held in LicenseCheckTask's static field, then clears that
 * reference and the pending flag so a later dialog can be shown.
 */
package com.jalrorel.sdk.license.android;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	DialogCancelListener(ShowDialogTask showDialogTask) {
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		LicenseCheckTask.dialog.cancel();
		LicenseCheckTask.dialog = null;
		LicenseCheckTask.dialogPending = false;
	}
}
