package com.jalrorel.sdk.license.android;

/** A one-argument callback: the SDK hands it a result, or the exception that stood in its way. */
public interface Callback {
	/**
	 * o is the result, or the exception instead of it; the callee tells the two apart by type.
	 */
	void dispatch(Object o);
}
