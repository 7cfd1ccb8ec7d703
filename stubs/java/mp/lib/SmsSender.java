/*
 * Stand-in for mp.lib's SmsSender (the SMS billing library, not in the tree): sends the text
 * through Android's SmsManager, with the given intent as its delivery report.
 */
package mp.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

public class SmsSender {

	public static void send(String to, String text, PendingIntent deliveryIntent) {
		SmsManager.getDefault().sendTextMessage(to, null, text, null, deliveryIntent);
	}
}
