package com.jalrorel.sdk.license.android;

/**
 * A text item of a form; codes is written by Settings2 when it loads.
 */
final class TextItem {

	static final int[] codes = new int[3];
	/** The game's Application, once AppContext has made it. */
	static Application application;
}
