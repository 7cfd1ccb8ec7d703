/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the answer
 * to an item data request. The sandbox knows every SKU it is asked about.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS }

	private final Map<String, Item> itemData;

	ItemDataResponse(Map<String, Item> itemData) {
		this.itemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return ItemDataRequestStatus.SUCCESSFUL;
	}

	/**
	 * Always empty here, unlike the SDK, which reports unknown SKUs.
	 */
	public Set<String> getUnavailableSkus() {
		return Collections.emptySet();
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
