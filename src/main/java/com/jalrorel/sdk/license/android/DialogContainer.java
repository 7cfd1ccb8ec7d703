package com.jalrorel.sdk.license.android;

import android.content.Context;
import android.widget.LinearLayout;

/** The root view of a DialogBase: its title, its scrolling content and its buttons. */
final class DialogContainer extends LinearLayout {
	/**
	 * DialogHandler sets the orientation: horizontal in landscape, vertical otherwise.
	 */
	DialogContainer(final Context context) {
		super(context);
	}
}
