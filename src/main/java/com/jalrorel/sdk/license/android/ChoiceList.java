package com.jalrorel.sdk.license.android;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

/** A list of choices in a form: type 1 takes one choice (radio buttons), type 2 several (check boxes). */
final class ChoiceList implements FormScreen.Item {
	final String label;
	final int type;
	private final Vector choices = new Vector();
	/**
	 * append grows selected with each choice, so it always has one flag per choice.
	 */
	private boolean[] selected = new boolean[0];
	private CompoundButton[] buttons = null;

	ChoiceList(final String label, final int type) {
		this.label = label;
		this.type = type;
	}

	/** Adds a choice; its image is not shown. */
	void append(final String text, final Image image) {
		choices.addElement(text);
		final boolean[] grown = new boolean[choices.size()];
		System.arraycopy(selected, 0, grown, 0, selected.length);
		selected = grown;
	}

	void setSelected(final int index, final boolean on) {
		// Type 1 keeps at most one choice: turning one on clears all the others first.
		if (type == 1 && on)
			selected = new boolean[selected.length];
		// An index beyond the choices appended throws.
		selected[index] = on;
	}

	/** The first choice selected, -1 if none. */
	int getSelectedIndex() {
		for (int i = 0; i < selected.length; i++)
			if (selected[i])
				return i;
		return -1;
	}

	@Override
	public View createView(final Context context) {
		final LinearLayout group = type == 1 ? new RadioGroup(context) : new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		// The buttons are remade on each call; read copies their state back into selected.
		buttons = new CompoundButton[selected.length];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = type == 1 ? new RadioButton(context) : new CheckBox(context);
			// Ids start at 1, one per button; a RadioGroup tells its buttons apart by id.
			buttons[i].setId(i + 1);
			buttons[i].setText((String) choices.elementAt(i));
			group.addView(buttons[i]);
			// Checked after addView, so a RadioGroup sees the check and keeps only one on.
			buttons[i].setChecked(selected[i]);
		}
		return group;
	}

	@Override
	public void read() {
		// Does nothing until createView has run.
		for (int i = 0; buttons != null && i < buttons.length; i++)
			setSelected(i, buttons[i].isChecked());
	}
}
