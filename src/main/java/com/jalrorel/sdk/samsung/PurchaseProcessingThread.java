package com.jalrorel.sdk.samsung;

import com.sec.android.iap.lib.vo.PurchaseVo;

/**
 * Records a paid item as owned, stores the owned items and reports the purchase.
 */
class PurchaseProcessingThread extends Thread {
	final SamsungIAP iap;
	final PurchaseVo purchase;
	PurchaseProcessingThread(final SamsungIAP iap, final PurchaseVo purchase) {
		this.iap = iap;
		this.purchase = purchase;
	}
	@Override
	public void run() {
		try {
			final String itemId = purchase.getItemId();
			// Adds and saves under the lock that InboxCallback reconciles under.
			synchronized (iap.ownedItems) {
				iap.ownedItems.add(itemId);
				iap.saveOwnedItems();
			}
			// Reported outside the lock, even when the item was already owned.
			iap.stateListener.onPurchase(itemId);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
}
