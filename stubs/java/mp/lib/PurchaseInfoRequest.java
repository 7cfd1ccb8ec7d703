/*
 * Stand-in for mp.lib's PurchaseInfoRequest (asks the SMS billing server about a purchase; the
 * server is not in the tree). The server has billed nothing unless a test's own setPaid call says
 * it billed a service: then the purchase comes back billed (status 2), else as it was.
 */
package mp.lib;

import java.util.HashSet;
import java.util.Set;

import billing.lib.model.PurchaseInfo;

public class PurchaseInfoRequest {
	private static final Set<String> paid = new HashSet<String>();

	public interface Listener {
		void onPurchaseInfo(PurchaseInfo purchaseInfo);
	}

	private final PurchaseInfo purchaseInfo;
	private final Listener listener;

	public PurchaseInfoRequest(PurchaseInfo purchaseInfo, Listener listener) {
		this.purchaseInfo = purchaseInfo;
		this.listener = listener;
	}

	public static void setPaid(String serviceId) {
		synchronized (paid) {
			paid.add(serviceId);
		}
	}

	public void send() {
		synchronized (paid) {
			if (paid.contains(purchaseInfo.getServiceId())) {
				synchronized (purchaseInfo) {
					purchaseInfo.setStatus(2);
				}
			}
		}
		listener.onPurchaseInfo(purchaseInfo);
	}
}
