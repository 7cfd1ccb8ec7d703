/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): one item
 * of an item data response.
 */
package com.amazon.inapp.purchasing;

public final class Item {
	private final String sku, itemType, price, title, description;

	Item(String sku, String itemType, String price, String title, String description) {
		this.sku = sku;
		this.itemType = itemType;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getItemType() {
		return itemType;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
