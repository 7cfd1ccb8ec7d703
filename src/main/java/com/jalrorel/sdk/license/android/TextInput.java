package com.jalrorel.sdk.license.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * A text field of a form: its label, text, longest length and flags (65536 hides the text as a
 * password, 131072 makes it read-only).
 */
final class TextInput implements FormScreen.Item {
	final String label;
	String text;
	final int maxSize, flags;
	int layout = 0;
	private EditText view = null;

	TextInput(final String label, final String text, final int maxSize, final int flags) {
		this.label = label;
		this.text = text;
		this.maxSize = maxSize;
		this.flags = flags;
	}

	void setLayout(final int layout) {
		this.layout = layout;
	}

	@Override
	public View createView(final Context context) {
		view = new EditText(context);
		view.setHint(label);
		view.setText(text);
		// Flag 65536 adds the password variation, which hides the typed text.
		view.setInputType(InputType.TYPE_CLASS_TEXT
				| ((flags & 65536) != 0 ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		// Flag 131072 disables the field; its text still shows.
		view.setEnabled((flags & 131072) == 0);
		// A maxSize of 0 or less sets no length limit.
		if (maxSize > 0)
			view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		return view;
	}

	@Override
	public void read() {
		// Until a view exists, text keeps the value it was made with.
		if (view != null)
			text = view.getText().toString();
	}
}
