package com.jalrorel.sdk.license.android;

import android.app.Activity;

import java.util.Hashtable;

/**
 * The licensing back-end's policy: an answer allows the app only when it is "licensed" and the
 * service was reachable. The store and its keys are LicenseCheckTask's; ResultCallback marks them.
 */
final class ServerSession {
	/** The licensing service's answer for a licensed user. */
	static final int LICENSED = 0;
	private boolean available = true;

	/**
	 * The arguments are not kept. Only availability and the answer decide.
	 */
	ServerSession(final Activity activity, final PackageInfo info, final Hashtable store,
			final byte[] markKey, final byte[] mark, final byte[] resultKey) {
	}

	void setAvailable(final boolean available) {
		this.available = available;
	}

	boolean allows(final int answer) {
		// When the service was unreachable, even a LICENSED answer is refused.
		return available && answer == LICENSED;
	}
}
