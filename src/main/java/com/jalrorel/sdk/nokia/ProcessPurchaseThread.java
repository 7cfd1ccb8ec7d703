/*
 * Handles one completed purchase on its own thread, choosing between consuming it through the
 * service and recording it as owned.
 */
package com.jalrorel.sdk.nokia;

class ProcessPurchaseThread extends Thread {
	
	final Purchase purchase;
	final NokiaIAP iap;

	ProcessPurchaseThread(NokiaIAP iapInstance, Purchase p)
	{
		super();
		iap = iapInstance;
		purchase = p;
	}

	@Override
	public void run() {
    if (iap.isDebug()) System.out.println("N_B processPurchase purchase=" + purchase);
		try {
			// A product missing from the table, or mapped to null, yields false, so it gets
			// recorded as owned.
			if (iap.isProductSupported(purchase.getProductId()))
				iap.processConsumablePurchase2(purchase, true);
			else
				iap.recordPurchase(purchase);
		}
		catch (Exception x) {
			// you can ignore this
			x.printStackTrace();
		}
	}
}
