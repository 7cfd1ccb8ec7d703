package com.jalrorel.sdk.license.android;

import android.app.AlertDialog;

/**
 * Shows the licence check's dialog on the UI thread; its button (DialogCancelListener) closes it and
 * lets the waiting check go on.
 */
final class ShowDialogTask implements Runnable {
	private final String message, title, button;

	ShowDialogTask(final String message, final String title, final String button) {
		this.message = message;
		this.title = title;
		this.button = button;
	}

	@Override
	public void run() {
		// Needs AppContext.activity to be set. The dialog cannot be cancelled, so only its button
		// closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.activity)
				.setTitle(title).setMessage(message).setCancelable(false);
		// With no button label, the dialog has no button and nothing here closes it.
		if (button != null)
			builder.setPositiveButton(button, new DialogCancelListener(this));
		// The shown dialog is kept where LicenseCheckTask can reach it.
		LicenseCheckTask.dialog = builder.show();
	}
}
