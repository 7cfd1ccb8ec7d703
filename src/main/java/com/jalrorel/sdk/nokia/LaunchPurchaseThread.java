package com.jalrorel.sdk.nokia;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the service for the buy screen and starts it; its result comes back through
 * NokiaIAP.onActivityResult. A refused request is handled as that result would be.
 */
class LaunchPurchaseThread extends Thread {

	final NokiaIAP iap;
	final String sku;

	LaunchPurchaseThread(NokiaIAP iapInstance, String sku)
	{
		iap = iapInstance;
		this.sku = sku;
	}

	@Override
	public void run() {
		try {
			// Asks with API version 3, item type "inapp" and an empty developer payload.
			Bundle response = iap.service.getBuyIntent(3, iap.activity.getPackageName(), sku, "inapp", "");
			// A missing code reads as -1 and is handled as a refusal.
			int rc = response.getInt("RESPONSE_CODE", -1);
			if (iap.isDebug()) System.out.println("N_B getBuyIntent rc=" + rc);
			if (rc == 0) {
				PendingIntent buyIntent = response.getParcelable("BUY_INTENT");
				iap.activity.startIntentSenderForResult(buyIntent.getIntentSender(), NokiaIAP.RC_REQUEST, new Intent(), 0, 0, 0);
			}
			else
				iap.handlePurchaseResult(new Intent().putExtras(response));
		}
		catch (Exception x) {
			// After an exception, nothing reaches handlePurchaseResult; it is only logged.
			System.out.println("N_B lP exc: " + x);
			x.printStackTrace();
		}
	}
}
