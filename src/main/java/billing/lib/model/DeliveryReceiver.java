package billing.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import mp.Analytics;

/**
 * Gets the delivery report of a purchase SMS and logs it for the pending purchase it belongs to.
 */
final class DeliveryReceiver extends BroadcastReceiver {
    /** The report names the message, so the model that sent it is not needed. */
    DeliveryReceiver(SmsPurchaseModel owner){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A report without this extra gives null. The stored id is a non-null UUID, so equals then
        // never matches and nothing is logged.
        final String messageId = intent.getStringExtra("com.fortumo.android.extra.MESSAGE_ID");
        // startPurchase adds under the same lock, so the list cannot change during the loop.
        synchronized (BasePurchaseModel.pendingPurchases){
            for (PurchaseInfo pi : BasePurchaseModel.pendingPurchases){
                if (pi.getMessageId().equals(messageId)){
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("service id", pi.getServiceId());
                    // The delivery is only logged; the purchase's status is left as it is.
                    Analytics.logEvent("purchase sms delivered", params);
                }
            }
        }
    }
}
