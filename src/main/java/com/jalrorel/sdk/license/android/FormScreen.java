package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

/**
 * A form of the SDK's UI: a title, its items and its buttons, shown as an Android dialog on the UI
 * thread. A button pressed reads the items back and tells the form's request which one it was.
 */
final class FormScreen extends Component {
	/** An item of a form: the view it shows, and what it reads back from it. */
	interface Item {
		View createView(Context context);

		default void read() {
		}
	}

	final String title;
	final Vector items = new Vector();
	AlertRequest request = null;
	Dialog dialog = null;

	FormScreen(final String title) {
		this.title = title;
	}

	void append(final Item item) {
		items.addElement(item);
	}

	void addEntity(final Entity entity) {
		addListener(entity);
	}

	@Override
	protected void showDialog() {
		// Views must be built on the UI thread; ready turns true only once the dialog is shown.
		AppContext.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Activity activity = AppContext.activity;
				final LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < items.size(); i++)
					layout.addView(((Item) items.elementAt(i)).createView(activity));
				final LinearLayout buttons = new LinearLayout(activity);
				for (int i = 0; i < entities.size(); i++) {
					// A final copy of i, so each button reports its own index.
					final int index = i;
					final Button button = new Button(activity);
					button.setText(((Entity) entities.elementAt(i)).label);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Every item reads back first, so the request sees the values picked
							// when it hears the choice.
							for (int j = 0; j < items.size(); j++)
								((Item) items.elementAt(j)).read();
							// request must be set before any button can be pressed.
							request.choose(index);
						}
					});
					buttons.addView(button);
				}
				layout.addView(buttons);
				final ScrollView scroll = new ScrollView(activity);
				scroll.addView(layout);
				dialog = new Dialog(activity);
				dialog.setTitle(title);
				// Back cannot close the form; only its buttons end it.
				dialog.setCancelable(false);
				dialog.setContentView(scroll);
				dialog.show();
				ready = true;
			}
		});
	}

	@Override
	protected void hideDialog() {
		AppContext.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// dialog is still null if this runs before showDialog has shown it.
				if (dialog != null)
					dialog.dismiss();
				dialog = null;
				ready = false;
			}
		});
	}
}
