package com.jalrorel.sdk.license.android;

/** A task of the SDK: what it does when executed. */
abstract class BaseTask {
	/**
	 * Subclasses define all the work; BaseTask holds no state.
	 */
	public abstract void execute();
}
