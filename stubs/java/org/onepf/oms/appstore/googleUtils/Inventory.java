// Stand-in for OpenIAB's Inventory: the owned purchases and the details of the SKUs asked.
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();
	private final Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	public SkuDetails getSkuDetails(final String sku) {
		return details.get(sku);
	}

	public void addPurchase(final Purchase purchase) {
		purchases.add(purchase);
	}

	public void addSkuDetails(final SkuDetails skuDetails) {
		details.put(skuDetails.getSku(), skuDetails);
	}
}
