// Stand-in for OpenIAB's store helper (org.onepf.oms.OpenIabHelper) together with the store it
// reaches: the store's state is the device's, shared by every helper. Nothing is owned and a
// purchase is not completed (response 1) until a test's own setPaid call lets that item's
// purchases go through; an owned item answers "already owned" (7) until it is consumed. The
// purchase screen answers at once. SKU details are made from each SKU asked about (a price, the
// SKU as title and a description).
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenIabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Set<String> paid = new HashSet<String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static int orders = 0;

	public OpenIabHelper(final Context context) {
	}

	/** The user pays for this item: its purchases complete from now on. */
	public static void setPaid(final String sku) {
		synchronized (owned) {
			paid.add(sku);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful"));
	}

	/**
	 * OpenIAB's queryInventory waits on the store and can throw IabException; this stub never
	 * throws.
	 */
	public Inventory queryInventory(final boolean querySkuDetails, final List<String> moreSkus) {
		final Inventory inventory = new Inventory();
		synchronized (owned) {
			for (final Purchase purchase : owned.values()) inventory.addPurchase(purchase);
		}
		if (querySkuDetails && moreSkus != null) {
			for (final String sku : moreSkus) {
				final String price = "$" + (1 + Math.floorMod(sku.hashCode(), 9)) + ".99";
				inventory.addSkuDetails(new SkuDetails(sku, price, sku, "Sandbox item " + sku));
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
		final QueryInventoryFinishedListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"),
					queryInventory(querySkuDetails, moreSkus));
			}
		}.start();
	}

	/**
	 * OpenIAB only starts its purchase screen here and answers later, once the activity's result
	 * reaches the helper; this stub answers before returning.
	 */
	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
		final OnIabPurchaseFinishedListener listener, final String extraData) {
		Purchase purchase = null;
		int response = 1;
		synchronized (owned) {
			if (owned.containsKey(sku)) {
				response = 7;
			} else if (paid.contains(sku)) {
				purchase = new Purchase(sku, extraData, "token." + (++orders));
				owned.put(sku, purchase);
				response = 0;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, null), purchase);
	}

	/** Returns false when the item is not owned. */
	public boolean consume(final Purchase purchase) {
		synchronized (owned) {
			return owned.remove(purchase.getSku()) != null;
		}
	}

	/** Ends the helper's connection to the store; the store keeps its state. */
	public void dispose() {
	}
}
