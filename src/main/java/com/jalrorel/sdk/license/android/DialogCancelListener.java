package com.jalrorel.sdk.license.android;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	DialogCancelListener(ShowDialogTask showDialogTask) {
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		DialogHost.currentDialog.cancel();
		DialogHost.currentDialog = null;
		DialogHost.access$2500(false);
	}
}
