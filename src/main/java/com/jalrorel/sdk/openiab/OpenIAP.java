package com.jalrorel.sdk.openiab;

import android.app.Activity;

import com.jalrorel.sdk.bazaar.BazaarIAP.Error;
import com.jalrorel.sdk.bazaar.BazaarIAP.ProductInfo;
import com.jalrorel.sdk.bazaar.BazaarIAP.PurchaseResponseCode;
import com.jalrorel.sdk.bazaar.BazaarIAP.StateListener;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * In-app billing through OpenIAB's store helper, with BazaarIAP's listener and result types. init
 * sets the helper up; the first inventory restores the owned items and every inventory reports
 * the SKU details. One purchase runs at a time; its result counts only when the purchase carries
 * back the developer payload it was sent with. Consumables are consumed, other items are
 * remembered as owned until an inventory no longer lists them.
 */
public class OpenIAP {
	static final String TAG = "OpenIAP";

	private static final int RC_REQUEST = 10002;

	private static OpenIAP instance = null;

	OpenIabHelper storeHelper = null;
	boolean debug = false;
	boolean firstInventoryProcessed = false;

	private Activity activity = null;
	private StateListener listener = null;
	private Hashtable<String, Boolean> products = null;
	private final Vector<String> ownedSkus = new Vector<String>();
	/**
	 * Non-null while a purchase runs, which blocks a second one.
	 */
	private String payload = null; // set while a purchase runs

	private OpenIAP() {
	}

	public static synchronized OpenIAP getInstance() {
		if (instance == null) instance = new OpenIAP();
		return instance;
	}

	/**
	 * @param prds SKU to consumable flag
	 */
	public synchronized void init(final Hashtable<String, Boolean> prds, final Activity activity,
		final StateListener listener, final boolean debug) {
		// Checked before deinit, so a bad call leaves the running setup as it is.
		if (prds == null || activity == null || listener == null) throw new NullPointerException(TAG + " null init argument");
		// Disposes of any earlier helper and drops a pending payload before the new setup.
		deinit();
		this.products = prds;
		this.activity = activity;
		this.listener = listener;
		this.debug = debug;
		// Reset so that the new setup's first inventory restores the owned items again.
		firstInventoryProcessed = false;
		ownedSkus.clear();
		// The callbacks use this local helper, so a later init cannot switch them to another one.
		final OpenIabHelper helper = new OpenIabHelper(activity);
		storeHelper = helper;
		helper.startSetup(new OpenIabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final IabResult result) {
				// Reported before the inventory query. After a failure nothing more happens.
				listener.onInited(result.isSuccess());
				if (!result.isSuccess()) return;
				// true asks for SKU details as well; the SKUs are the keys of products.
				helper.queryInventoryAsync(true, new ArrayList<String>(prds.keySet()),
					new OpenIabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
							// Handled on a new thread. A failed query is dropped without a report.
							if (result.isSuccess()) new InventoryThread(OpenIAP.this, inventory).start();
						}
					});
			}
		});
	}

	public synchronized void deinit() {
		if (storeHelper != null) storeHelper.dispose();
		storeHelper = null;
		payload = null;
	}

	public synchronized PurchaseResponseCode purchase(final String sku) {
		// Before init, or after deinit.
		if (storeHelper == null) return PurchaseResponseCode.NOT_INITED;
		if (sku == null || sku.length() == 0) return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		// Another purchase is still running.
		if (payload != null) return PurchaseResponseCode.GENERAL_ERROR;
		// A new random payload for each purchase; verifyDeveloperPayload compares the store's copy
		// with it.
		payload = UUID.randomUUID().toString();
		try {
			storeHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, new OpenIabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
					// The payload stays set until finishOperation is called.
					new PurchaseResultThread(OpenIAP.this, result, purchase, sku).start();
				}
			}, payload);
			return PurchaseResponseCode.OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Cleared so that a failed launch does not block later purchases.
			payload = null;
			return PurchaseResponseCode.GENERAL_ERROR;
		}
	}

	/** Ends the running purchase, so that another one may start. */
	final synchronized void finishOperation() {
		payload = null;
	}

	final synchronized boolean verifyDeveloperPayload(final Purchase purchase) {
		// False when no purchase runs, so a result that comes after finishOperation or deinit
		// never verifies.
		return purchase != null && payload != null && payload.equals(purchase.getDeveloperPayload());
	}

	/** Consumes a consumable, remembers any other item as owned, and reports the purchase. */
	final void restorePurchases(final Purchase purchase) {
		final String sku = purchase.getSku();
		// A SKU missing from products is treated as non-consumable and remembered as owned.
		final Boolean consumable = products.get(sku);
		if (consumable != null && consumable.booleanValue()) {
			final OpenIabHelper helper = storeHelper;
			// If the helper is gone or the consume fails, error 8 is reported instead of the
			// purchase.
			if (helper == null || !helper.consume(purchase)) {
				listener.onError(sku, new Error(8)); // not owned
				return;
			}
		} else if (!ownedSkus.contains(sku)) {
			ownedSkus.add(sku);
		}
		listener.onPurchase(sku);
	}

	/** Forgets the known owned items and restores them all from the store again. */
	final void restorePurchases() {
		// Clearing first makes handleNewPurchases report every owned item again.
		ownedSkus.clear();
		final OpenIabHelper helper = storeHelper;
		// A blocking query without SKU details.
		if (helper != null) handleNewPurchases(helper.queryInventory(false, null));
	}

	final void handlePurchaseResult(final IabResult result, final Purchase purchase, final String sku) {
		// The purchase's SKU is used when there is one, otherwise the requested SKU.
		listener.onError(purchase != null ? purchase.getSku() : sku, new Error(result.getResponse()));
	}

	/**
	 * Reports each owned purchase not yet known as owned, and each known item the store no longer
	 * lists as refunded.
	 */
	final void handleNewPurchases(final Inventory inventory) {
		// Locked so that two inventories cannot interleave their changes.
		synchronized (ownedSkus) {
			final Vector<String> skus = new Vector<String>();
			for (final Purchase purchase : inventory.getAllPurchases()) {
				skus.add(purchase.getSku());
				// Consumables never enter ownedSkus, so each inventory that lists one consumes and
				// reports it again.
				if (!ownedSkus.contains(purchase.getSku())) restorePurchases(purchase);
			}
			// Walks a copy because entries are removed inside the loop.
			for (final String sku : new Vector<String>(ownedSkus)) {
				if (!skus.contains(sku)) {
					ownedSkus.remove(sku);
					listener.onRefund(sku);
				}
			}
		}
	}

	final void processInventory(final Inventory inventory) {
		final Vector<ProductInfo> infos = new Vector<ProductInfo>();
		for (final String sku : products.keySet()) {
			final SkuDetails details = inventory.getSkuDetails(sku);
			// SKUs without details are left out; an empty array is still reported.
			if (details == null) continue;
			final ProductInfo info = new ProductInfo();
			info.sku = sku;
			info.price = details.getPrice();
			info.name = details.getTitle();
			info.description = details.getDescription();
			infos.add(info);
		}
		listener.onGotSkuDetails(infos.toArray(new ProductInfo[0]));
	}
}
