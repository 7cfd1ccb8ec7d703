/*
 * Stand-in for mp.Analytics (the SMS billing library's analytics, not in the tree): events go to
 * the log under the tag "mp.Analytics". The stored credentials are what the service keeps in its
 * preferences ("mp.analytics", key "credentials"): none until something stores them.
 */
package mp;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Analytics {

	public static void logEvent(String name) {
		Log.i("mp.Analytics", name);
	}

	public static void logEvent(String name, HashMap<String, String> params) {
		Log.i("mp.Analytics", name + " " + params);
	}

	public static String getStoredCredentials(Context context) {
		return context.getSharedPreferences("mp.analytics", Context.MODE_PRIVATE).getString("credentials", null);
	}
}
