package com.jalrorel.sdk.license.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;

import java.io.InputStream;

/** What the SDK asks of the device: the running activity, its assets, browser, id and log. */
final class Platform {
	/**
	 * The name of the preferences file that holds the auto-login.
	 */
	private static final String SHARED = "lib.lycp";
	/** The label of an HTTP answer's code, and the keys of a licence check's report. */
	static final String responseLabel = "HTTP", keyPlatform = "platform", keyDevice = "device",
			keyCheckType = "check", keyDetails = "details";

	private Platform() {
	}

	static Context context() {
		return HCApplication.getInstance();
	}

	static void debugLog(final String text) {
		if (Sdk.isDebug())
			Log.d("Sdk", text);
	}

	/** Sends a GET to the url, on its own thread if background. */
	static void submit(final String url, final boolean background) {
		final Runnable get = new Runnable() {
			@Override
			public void run() {
				try {
					// A failure only reaches the debug log; the caller never hears of it.
					SdkHelper.readResponse(url, "GET", null, null);
				} catch (final Exception ex) {
					debugLog(url + ": " + ex);
				}
			}
		};
		// Without background the GET blocks the caller's thread until it ends.
		if (background)
			new Thread(get).start();
		else
			get.run();
	}

	static String getIdentifier() {
		return Settings.Secure.getString(context().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	static InputStream openResource(final String name) {
		try {
			return context().getAssets().open(name);
		} catch (final Exception ex) {
			// A missing asset gives null instead of an exception.
			return null;
		}
	}

	static void openUrl(final String url) {
		// NEW_TASK lets the application context start an activity.
		context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The player's login and password kept for the auto-login, or null. */
	static String[] getData() {
		final SharedPreferences p = context().getSharedPreferences(SHARED, 0);
		final String login = p.getString("login", null);
		// A stored login without a password reads the password as empty text.
		return login == null ? null : new String[] { login, p.getString("password", "") };
	}

	static void setData(final String[] data) {
		// commit writes before returning; data must hold the login, then the password.
		context().getSharedPreferences(SHARED, 0).edit()
				.putString("login", data[0]).putString("password", data[1]).commit();
	}
}
