package billing.lib.model;

import android.content.Context;

/**
 * The device's record that a service's product was bought, kept in the preferences
 * "purchase_records" under "service/product".
 */
final class PurchaseRecord {
    private final Context context;
    private final String serviceId;
    private final String productId;

    PurchaseRecord(Context context, String serviceId, String productId){
        this.context = context;
        this.serviceId = serviceId;
        this.productId = productId;
    }

    void store(){
        // For example, service "s1" and product "p1" give the key "s1/p1". Nothing here ever
        // clears a record.
        context.getSharedPreferences("purchase_records", Context.MODE_PRIVATE).edit()
                .putBoolean(serviceId + "/" + productId, true).commit();
    }
}
