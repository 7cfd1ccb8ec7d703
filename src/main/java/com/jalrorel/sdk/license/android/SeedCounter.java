package com.jalrorel.sdk.license.android;

/**
 * Settings2 moves offset back by 30 when it loads and then writes TextItem.codes at offset + 2.
 */
final class SeedCounter {

	/**
	 * Starts at 30, so the step back on load brings it to 0 and the codes go at 2.
	 */
	static int offset = 30;
}
