/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the record
 * of one paid purchase.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {
	private final String sku, itemType, purchaseToken;

	Receipt(String sku, String itemType, String purchaseToken) {
		this.sku = sku;
		this.itemType = itemType;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getItemType() {
		return itemType;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
