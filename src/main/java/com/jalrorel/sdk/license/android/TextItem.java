package com.jalrorel.sdk.license.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A text item of a form: its label and text; codes is written by Settings2 when it loads.
 */
final class TextItem implements FormScreen.Item {

	/**
	 * All zeros until Settings2 writes it.
	 */
	static final int[] codes = new int[3];
	/** The game's Application, once AppContext has made it. */
	static Application application;
	final String label, text;

	TextItem(final String label, final String text) {
		this.label = label;
		this.text = text;
	}

	@Override
	public View createView(final Context context) {
		final TextView view = new TextView(context);
		// With no label only the text shows; otherwise the label sits on the line above it.
		view.setText(label == null ? text : label + "\n" + text);
		return view;
	}
}
