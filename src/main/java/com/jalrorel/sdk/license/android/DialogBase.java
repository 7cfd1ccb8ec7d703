/*
 * Base for dialogs whose Android views must be changed on the UI thread. Each change is posted as
 * a command byte plus an argument to a DialogHandler run through runOnUiThread, and the caller
 * polls until command is back to 0. The constructor sends command 1 with the landscape and
 * borderless flags. Show, hide, message and listener changes use commands 2, 3, 4, 5 and 6.
 */
package com.jalrorel.sdk.license.android;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class DialogBase extends Component {

	public static final String[] EMPTY_STRINGS = new String[] { "", "", "" };

	protected volatile Dialog dialog = null;
	protected ScrollView scrollView = null;
	protected LinearLayout contentLayout = null, buttonLayout = null, titleLayout = null;
	protected DialogContainer container = null;
	protected Drawable background = null;

	private DialogHandler helper = null;
	/**
	 * Volatile so the waiting thread sees the reset to 0 made on the UI thread.
	 */
	volatile byte command = 0;
	Object argument = null;

	public DialogBase() {
		this(false, false);
	}

	public DialogBase(boolean landscape, boolean borderless) {
		helper = new DialogHandler(this, this);
		sendCommand((byte) 1, new Boolean[] { new Boolean(landscape), new Boolean(borderless) });
	}

	// Marks the pending command as done; the value argument is ignored.
	static byte finishCommand(DialogBase dialogBase, byte value) {
		dialogBase.command = 0;
		return 0;
	}

	protected final void sendCommand(byte id, Object argument) {
		command = id;
		this.argument = argument;
		AppContext.activity.runOnUiThread(helper);
		Thread.yield();
		while (command != 0) {
			SystemClock.sleep(5);
		}
		// For show (2) and hide (3) it also waits, polling every 10 ms, until isShowing agrees, so
		// callers return only after the visible state has changed.
		if (id == 2) {
			while (!dialog.isShowing()) {
				SystemClock.sleep(10);
			}
		} else if (id == 3) {
			while (dialog.isShowing()) {
				SystemClock.sleep(10);
			}
		}
	}

	protected void onCommand(byte id, Object argument) {
	}

	protected void onReady() {
	}

	@Override
	protected void showDialog() {
		// Show and hide both lock contentLayout, so such calls from different threads run one at a
		// time.
		synchronized (contentLayout) {
			sendCommand((byte) 2, null);
		}
	}

	@Override
	protected void hideDialog() {
		synchronized (contentLayout) {
			sendCommand((byte) 3, null);
		}
	}

	@Override
	public void addListener(Entity entity) {
		synchronized (buttonLayout) {
			super.addListener(entity);
			sendCommand((byte) 5, entity);
		}
	}

	@Override
	public void removeListener(Entity entity) {
		synchronized (buttonLayout) {
			super.removeListener(entity);
			sendCommand((byte) 6, entity);
		}
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);
		sendCommand((byte) 4, message);
	}

}
