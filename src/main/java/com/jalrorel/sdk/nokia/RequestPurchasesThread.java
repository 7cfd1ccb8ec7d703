/*
 * Syncs the locally stored purchases with the billing service on a worker thread. It asks the
 * service which of the configured product ids are owned and splits the returned purchase data into
 * consumables and non-consumables. The stored non-consumable list is made to match the service,
 * with new entries reported as purchases and vanished ones as refunds. Each consumable is then
 * consumed without error callbacks.
 */
package com.jalrorel.sdk.nokia;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

class RequestPurchasesThread extends Thread {
	
	final NokiaIAP iap;
	
	RequestPurchasesThread(NokiaIAP iapInstance)
	{
		iap = iapInstance;
	}

	@Override
	public void run() {
		try {
			if (iap.isDebug()) System.out.println("N_B requestPurchases()...");
			ArrayList<String> productIdArray = new ArrayList<String>(iap.products.keySet());
			if (iap.isDebug()) System.out.println("N_B ...requestPurchases() productIdArray=" + productIdArray);
			Bundle iapEnablerQuery = new Bundle();
			iapEnablerQuery.putStringArrayList("ITEM_ID_LIST", productIdArray);
			// Any exception from this call, including one from a null service field, ends the run
			// in the outer catch.
			Bundle iapEnablerResponse = iap.service.getPurchases(3, iap.activity.getPackageName(), "inapp", iapEnablerQuery, null);
			int rc = iapEnablerResponse.getInt("RESPONSE_CODE", -1);
			if (iap.isDebug()) System.out.println("N_B ...requestPurchases() responseCode=" + rc);
			if (rc == 0) {
				ArrayList<String> data = iapEnablerResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseJsonList = iapEnablerResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (iap.isDebug()) System.out.println("N_B ...requestPurchases() ownedProducts=" + data);
				if (iap.isDebug()) System.out.println("N_B ...requestPurchases() responseList=" + purchaseJsonList);
				// An empty or absent data list skips the sync entirely, so stored products are
				// left as they are rather than cleared.
				if (purchaseJsonList != null && purchaseJsonList.size() > 0)
				{
	                if (iap.isDebug()) System.out.println("N_B ...requestPurchases() responseList.size()=" + purchaseJsonList.size());
					Vector<String> boughtNonConsumablesSkus = new Vector<String>();
					Vector<Purchase> purchases = new Vector<Purchase>();
					for (String moResponse : purchaseJsonList) {
						try {
							// Blank or unparsable entries are logged and skipped, and one bad
							// entry does not stop the rest.
							if (moResponse == null || moResponse.length() <= 0)
							{
								System.out.println("...N_B rP() bogus json:" + moResponse);
							}
							else
							{
								Purchase p = new Purchase(moResponse);
								if (iap.isDebug()) System.out.println("N_B .....requestPurchases() got purchase: '" + p + "'");
								String sku = p.getProductId();
								if (sku != null && sku.length() > 0)
								{
									if (iap.isDebug()) System.out.println("N_B .......requestPurchases() got sku: '" + sku + "' (" + iap.isProductSupported(sku) + ")");
									if (iap.isProductSupported(sku))
									{
										// Consumable - consumed after the purchase list is synced
										purchases.add(p);
									}
									else
									{
										// Non-consumable - must remember purchase
										boughtNonConsumablesSkus.add(sku);
									}
								}
								else
									System.out.println("...N_B rP() bogus sku:" + sku);
							}
						}
						catch (Exception x) {
							System.out.println("N_B rP() json exc (" + moResponse + "): " + x);
						}
					}
		        	// Locking the shared list keeps this reconciliation from interleaving with
		        	// recordPurchase, saving or clearing on other threads.
		        	synchronized(iap.purchasedProducts)
		        	{
			        	boolean bChanged = false;
			        	try {
			            	// processPurchaseInfo non-consumable
			            	for (String nonConsSku : boughtNonConsumablesSkus)
							{
								if (!iap.purchasedProducts.contains(nonConsSku)) {
							    	iap.purchasedProducts.add(nonConsSku);
							    	bChanged = true;
							    	iap.listener.onPurchase(nonConsSku);
								}
							}
			            	
							// Drops each stored sku the service no longer reports: stored [a, b]
							// with reported [a] removes b and calls onRefund(b).
							for (Iterator<String> iter=iap.purchasedProducts.iterator();iter.hasNext();)
							{
								String sku = iter.next();
								if (!boughtNonConsumablesSkus.contains(sku)){
									iter.remove();
									bChanged = true;
									iap.listener.onRefund(sku);
								}
							}
			        	}
			        	catch (Exception x) {
			        		if (iap.isDebug()) System.out.println("...N_B rP() NC exc: " + x);
			        		x.printStackTrace();
			        	}
			        	finally {
			        		// Saves even if a listener threw partway, so changes already made are
			        		// kept; an unchanged list is not rewritten.
			        		if (bChanged)
			        			iap.savePurchasedProducts();
			        	}
		        	}
					// Runs after the lock is released; errors are suppressed, but a successful
					// consume still calls onPurchase.
					for (Purchase p : purchases)
						iap.processConsumablePurchase2(p, false);
				}
			}
			else
			{
				// A non-zero response code is only logged, and the listener is not told.
				System.out.println("N_B rNCP err " + rc);
			}
		} catch (Exception x) {
			System.out.println("N_BrP() exc: " + x);
			x.printStackTrace();
		}
	}
}
