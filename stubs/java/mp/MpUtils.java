/*
 * Stand-in for the Fortumo SDK's MpUtils (carrier billing, not in the tree): the payment broadcast
 * permission, price data made from the service asked about and the non-consumable status. Nothing is paid for unless a test's own
 * setPaid call sets a product paid: then its payments are billed and its status is 2 (billed).
 */
package mp;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MpUtils {
	static String broadcastPermission;
	static final Set<String> paid = new HashSet<String>();

	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}

	public static List<String> getFetchedPriceData(Context context, String serviceId, String inAppSecret) {
		return Collections.singletonList("$" + (1 + Math.floorMod(serviceId.hashCode(), 9)) + ".99");
	}

	public static int getNonConsumablePaymentStatus(Context context, String serviceId, String inAppSecret, String productName) {
		synchronized (paid) {
			return paid.contains(productName) ? 2 : 0;
		}
	}

	public static void setPaid(String productName) {
		synchronized (paid) {
			paid.add(productName);
		}
	}
}
