package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Runs a DialogBase's command on the UI thread, then marks it done: 1 makes the dialog and its
 * layouts (landscape puts the buttons beside the content; borderless is a full-screen dialog
 * without a title), 2 shows it, 3 hides it, 4 sets its message, 5 and 6 add and remove an entity's
 * button; any other command goes to the dialog's onCommand.
 */
final class DialogHandler implements Runnable {
	private final DialogBase owner;
	private TextView messageView = null;

	DialogHandler(final DialogBase owner, final DialogBase dialog) {
		this.owner = owner;
	}

	@Override
	public void run() {
		final DialogBase d = owner;
		// AppContext.activity must be set before any command runs.
		final Activity activity = AppContext.activity;
		try {
			switch (d.command) {
			case 1:
				// flags[0] is landscape, flags[1] borderless; neither may be null.
				final Boolean[] flags = (Boolean[]) d.argument;
				d.dialog = flags[1].booleanValue()
						? new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
						: new Dialog(activity);
				d.container = new DialogContainer(activity);
				d.container.setOrientation(flags[0].booleanValue() ? LinearLayout.HORIZONTAL
						: LinearLayout.VERTICAL);
				d.titleLayout = new LinearLayout(activity);
				d.contentLayout = new LinearLayout(activity);
				d.contentLayout.setOrientation(LinearLayout.VERTICAL);
				d.buttonLayout = new LinearLayout(activity);
				d.scrollView = new ScrollView(activity);
				// Only the content scrolls; the title and the buttons stay in view.
				d.scrollView.addView(d.contentLayout);
				d.container.addView(d.titleLayout);
				d.container.addView(d.scrollView);
				d.container.addView(d.buttonLayout);
				if (d.background != null)
					d.container.setBackground(d.background);
				d.dialog.setContentView(d.container);
				// Runs once the content view is set, so the dialog can fill its layouts.
				d.onReady();
				break;
			case 2:
				d.dialog.show();
				// ready follows what is on screen; isReady is read off the UI thread.
				d.ready = true;
				break;
			case 3:
				d.dialog.hide();
				d.ready = false;
				break;
			case 4:
				// Made once and put at the top of the content; later messages only change its
				// text.
				if (messageView == null) {
					messageView = new TextView(activity);
					d.contentLayout.addView(messageView, 0);
				}
				messageView.setText((String) d.argument);
				break;
			case 5:
				final Entity entity = (Entity) d.argument;
				final Button button = new Button(activity);
				button.setText(entity.label);
				// The tag lets command 6 find this button by its entity.
				button.setTag(entity);
				d.buttonLayout.addView(button);
				break;
			case 6:
				d.buttonLayout.removeView(d.buttonLayout.findViewWithTag(d.argument));
				break;
			default:
				d.onCommand(d.command, d.argument);
			}
		} finally {
			// In a finally, so the command is marked done even if it throws.
			DialogBase.finishCommand(d, (byte) 0);
		}
	}
}
