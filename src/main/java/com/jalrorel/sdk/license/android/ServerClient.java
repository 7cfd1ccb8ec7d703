package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.content.Context;

/** The session server's client: the app's context and key, then its secret. */
final class ServerClient {
	static Context context = null;
	static String appKey = null, appSecret = null;

	private ServerClient() {
	}

	static void initialize(final Activity activity, final String key) {
		// The application context is kept rather than the activity, so this static does not hold
		// the activity alive.
		context = activity.getApplicationContext();
		appKey = key;
	}

	static void configure(final String secret) {
		appSecret = secret;
	}
}
