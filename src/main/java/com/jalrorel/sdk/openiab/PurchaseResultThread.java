/*
 * Handles one purchase result on its own thread, and every path ends the pending OpenIAP
 * operation. A verified successful purchase is restored and not reported; any other result is
 * reported through handlePurchaseResult.
 */
package com.jalrorel.sdk.openiab;

import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

class PurchaseResultThread extends Thread {
	final IabResult result;
	final Purchase purchase;
	final String sku;
	final OpenIAP iap;
	PurchaseResultThread(final OpenIAP iap,
		final IabResult result, final Purchase purchase, final String sku) {
		this.iap = iap;
		this.result = result;
		this.purchase = purchase;
		this.sku = sku;
	}
	@Override
	public void run() {
		IabResult localResult = result;
		try {
			if (iap.storeHelper == null) {
				iap.finishOperation();
				return;
			}
			if (iap.debug) {
				System.out.println(OpenIAP.TAG + " oIPF: " + result + "/" + purchase
					+ ", _activeSku=" + sku);
			}
			if (result.isSuccess()) {
				if (iap.verifyDeveloperPayload(purchase)) {
					iap.finishOperation();
					iap.restorePurchases(purchase);
					return;
				}
				// A success whose developer payload fails verification is reported as a failure
				// with response 101.
				localResult = new IabResult(101, null);
			} else if (result.getResponse() == 7) { // item already owned
					// Owned purchases are restored, and the original result is still reported
					// below.
					iap.restorePurchases();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		iap.finishOperation();
		iap.handlePurchaseResult(localResult, purchase, sku);
	}
}
