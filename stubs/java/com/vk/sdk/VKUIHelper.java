/*
 * Stand-in for the VK Android SDK's VKUIHelper (not in the tree): keeps the activity on top, over
 * which the SDK shows its dialogs.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	private static Activity top;

	public static void onCreate(Activity activity) {
		top = activity;
	}

	public static void onResume(Activity activity) {
		top = activity;
	}

	public static void onDestroy(Activity activity) {
		if (top == activity) top = null;
	}

	/** The stand-in logs in without a screen, so no login result comes back here. */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	static Activity getTopActivity() {
		return top;
	}
}
