/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): a sandbox
 * store with one signed-in user. Item data is made from each SKU asked about; a purchase fails
 * (unpaid) unless a test has called setItemPaid for its SKU, and a paid one is recorded as a
 * receipt; purchase updates hand out the receipts recorded after the given offset. Like the SDK, it
 * answers the registered observer on the main looper, after the request call has returned.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {
	private static final String USER_ID = "sandbox-user";
	/** Every sandbox item is a one-time entitlement. */
	private static final String ITEM_TYPE = "ENTITLED";

	private static final Set<String> paidSkus = Collections.synchronizedSet(new LinkedHashSet<String>());
	private static final List<Receipt> receipts = new CopyOnWriteArrayList<Receipt>();
	private static final AtomicInteger lastRequestId = new AtomicInteger();
	private static volatile BasePurchasingObserver observer;

	private PurchasingManager() {
	}

	/** Lets the next purchases of this SKU go through; only a test calls it. */
	public static void setItemPaid(String sku) {
		paidSkus.add(sku);
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(() -> purchasingObserver.onSdkAvailable(true));
	}

	/**
	 * Returns nothing here; the SDK returns a request id.
	 */
	public static void initiateGetUserIdRequest() {
		answer(() -> observer.onGetUserIdResponse(new GetUserIdResponse(USER_ID)));
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			// The price comes from the SKU's hash, not from a store catalogue as in the SDK.
			String price = "$" + (1 + Math.floorMod(sku.hashCode(), 9)) + ".99";
			items.put(sku, new Item(sku, ITEM_TYPE, price, sku, "Sandbox item " + sku));
		}
		answer(() -> observer.onItemDataResponse(new ItemDataResponse(items)));
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = "request-" + lastRequestId.incrementAndGet();
		final boolean paid = paidSkus.contains(sku);
		if (paid) {
			receipts.add(new Receipt(sku, ITEM_TYPE, requestId));
		}
		answer(() -> observer.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
				paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED)));
		return requestId;
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		final int end = receipts.size();
		final Set<Receipt> page = new LinkedHashSet<Receipt>(receipts.subList(Math.min(offset.position, end), end));
		answer(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID, page, new Offset(end))));
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}
}
