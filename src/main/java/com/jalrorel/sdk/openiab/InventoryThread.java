/*
 * Runs OpenIAP inventory handling off the caller's thread; the first inventory received also has
 * its new purchases handled before the general processing.
 */
package com.jalrorel.sdk.openiab;

import org.onepf.oms.appstore.googleUtils.Inventory;

class InventoryThread extends Thread {
	final Inventory inventory;
	final OpenIAP iap;
	InventoryThread(final OpenIAP iap, final Inventory inventory) {
		this.iap = iap;
		this.inventory = inventory;
	}
	@Override
	public void run() {
		if (!iap.firstInventoryProcessed) {
			iap.firstInventoryProcessed = true;
			iap.handleNewPurchases(inventory);
		}
		iap.processInventory(inventory);
	}
}
