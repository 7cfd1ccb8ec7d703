package com.jalrorel.sdk.license.android;

/**
 * A count that Settings2 takes one from when it loads.
 */
final class TickCounter {

	static int ticks = 0;
}
