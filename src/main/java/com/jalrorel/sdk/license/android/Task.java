package com.jalrorel.sdk.license.android;

/** A request queued on the SDK's RequestHandle; finishing it takes it off the screen. */
public interface Task {
	void finish();
}
