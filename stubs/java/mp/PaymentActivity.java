/*
 * Stand-in for the Fortumo SDK's PaymentActivity (its payment screen, not in the tree). A payment
 * is billed (status 2) only if MpUtils.setPaid set the product paid, else it fails (status 3):
 * the status goes out as the payment broadcast, under the permission enabled in MpUtils, and then
 * to the success or failure callback.
 */
package mp;

import android.app.Activity;
import android.content.Intent;

public class PaymentActivity extends Activity {

	protected void makePayment(PaymentRequest request) {
		final boolean paid = MpUtils.getNonConsumablePaymentStatus(this, request.serviceId, request.secret, request.productName) == 2;
		final int status = paid ? 2 : 3;
		Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
		intent.putExtra("service_id", request.serviceId);
		intent.putExtra("billing_status", status);
		sendBroadcast(intent, MpUtils.broadcastPermission);
		PaymentResponse response = new PaymentResponse(request.productName, status);
		if (paid) onPaymentSuccess(response);
		else onPaymentFailed(response);
	}

	protected void onPaymentFailed(PaymentResponse paymentResponse) {
	}

	protected void onPaymentSuccess(PaymentResponse paymentResponse) {
	}
}
