// Stand-in for OpenIAB's SkuDetails: what the store tells of one SKU.
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {
	private final String sku;
	private final String price;
	private final String title;
	private final String description;

	public SkuDetails(final String sku, final String price, final String title, final String description) {
		this.sku = sku;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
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
