/*
 * Forwards payment results to SamsungIAP. Success requires an error object with code 0 and a
 * purchase with an item id; anything else goes to handleError.
 */
package com.jalrorel.sdk.samsung;

import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

class PaymentCallback implements OnPaymentListener {
	final SamsungIAP iap;
	PaymentCallback(final SamsungIAP iap) {
		this.iap = iap;
	}
	@Override
	public void onPayment(final ErrorVo error, final PurchaseVo purchase) {
		// Drops results that arrive after deinit cleared the helper.
		if (iap.helper == null) return;
		if (iap.isDebugEnabled()) iap.logError("OPL.oP()", error, purchase);
		if (error != null && error.getErrorCode() == 0 && purchase != null && purchase.getItemId() != null) {
			iap.handlePurchase(purchase);
		} else {
			iap.handleError(error, purchase);
		}
	}
}
