package billing.lib.model;

import android.content.Context;

import java.util.HashMap;

import mp.Analytics;

/**
 * Reports a bought product, with the device it was bought on, through the analytics service.
 */
final class PurchaseReport {
    /**
     * Filled once in the constructor, so every send logs the same three values.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    PurchaseReport(Context context, String serviceId, String productId, String deviceId){
        params.put("service id", serviceId);
        params.put("product id", productId);
        params.put("device id", deviceId);
    }

    void send(){
        Analytics.logEvent("purchase report", params);
    }
}
