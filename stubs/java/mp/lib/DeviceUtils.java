/*
 * Stand-in for mp.lib's DeviceUtils (the SMS billing library, not in the tree): the device id is
 * Android's ANDROID_ID.
 */
package mp.lib;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
