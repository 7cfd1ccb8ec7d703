/*
 * Runnable that performs one UI or billing step, chosen by its action code, against a shared
 * BillingManager's dialog fields. Codes 0 and 1 walk parallel key/value arrays and handle a
 * purchase for each key. Codes 2 and 3 show or drop a fullscreen dialog, and 4 and 5 do the same
 * for a progress dialog. Code 6 puts HTML in a browser view inside the dialog, and code 7 blanks
 * it.
 */
package com.jalrorel.sdk.license.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

final class DialogTask implements Runnable {
	int action;
	private Object payload;
	private Object extra;
	private BillingManager owner;

	DialogTask(BillingManager owner, int action, Object payload) {
		this.owner = owner;
		this.action = action;
		this.payload = payload;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		try {
			switch (action) {
			case 0:
			case 1:
				// The payload must be an Object[] holding two String arrays. A non-null values
				// array is indexed with the same i as keys, so it must be at least as long.
				Object[] pair = (Object[])payload;
				String[] keys = (String[])pair[0];
				String[] values = (String[])pair[1];
				if (keys != null && keys.length > 0) {
					for (int i = 0; i < keys.length; i++) {
						if (keys[i] != null) {
							if (action == 1) {
								BillingManager.purchase(owner, keys[i], values == null ? null : values[i]);
							} else {
								BillingManager.processPurchaseQuietly(owner, keys[i], false, values == null ? null : values[i]);
							}
							Thread.yield();
						}
					}
				}
				break;
			case 2:
				if (owner.dialog != null) {
					owner.dialog.dismiss();
				}
				// Any existing dialog is dismissed first, so owner.dialog only ever refers to the
				// one being shown.
				owner.dialog = new Dialog(AppContext.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				owner.dialog.setOnKeyListener(new BackKeyListener(this));
				owner.dialog.show();
				break;
			case 3:
				if (owner.dialog != null) {
					owner.dialog.dismiss();
				}
				owner.dialog = null;
				break;
			case 4:
				if (owner.progressDialog != null) {
					owner.progressDialog.dismiss();
				}
				owner.progressDialog = new ProgressDialog(AppContext.activity);
				owner.progressDialog.setMessage("Espera...");
				owner.progressDialog.setOnKeyListener(new ProgressCancelListener(this));
				owner.progressDialog.show();
				break;
			case 5:
				if (owner.progressDialog != null) {
					owner.progressDialog.dismiss();
				}
				owner.progressDialog = null;
				break;
			case 6:
				if (owner.dialog == null) {
					// If there is no dialog, runOpeningTask is asked to open one. The null check
					// after it covers the case where owner.dialog is still unset, and then the
					// pending operation is cancelled instead.
					BillingManager.runOpeningTask(owner, 2, null, true);
				}
				if (owner.dialog != null) {
					PurchaseBrowserView webview = new PurchaseBrowserView(owner);
					webview.loadData((String)payload, "text/html", null);
					owner.dialog.setContentView(webview);
					owner.dialog.setOnKeyListener(null);
				} else {
					BillingManager.cancelPending(owner, false);
				}
				break;
			case 7:
				if (owner.dialog != null) {
					owner.dialog.setContentView(new View(AppContext.activity));
					owner.dialog.setOnKeyListener(new BlankViewListener(this));
				}
				break;
			}
		} finally {
			// Runs in finally, so even a failed cast resets the code to -1. A second run without
			// setting action again matches no case.
			action = -1;
		}
	}
}
