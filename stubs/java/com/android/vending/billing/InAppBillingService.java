// Stand-in for a store app's in-app billing service (Google Play's or Cafe Bazaar's). Nothing is
// owned and a purchase screen answers "not completed" (response 1) until a test's own setPaid call
// lets that item's purchases go through; a completed purchase is owned until it is consumed, and
// is signed with the developer's private key that the store is given. SKU details are made from
// each SKU asked about (a price, the SKU as title and a description).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final PrivateKey developerKey;
    private final Set<String> paid = new HashSet<String>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int orders = 0;

    public InAppBillingService(Context context, PrivateKey developerKey) {
        this.context = context;
        this.developerKey = developerKey;
    }

    /** The user pays for this item: its purchase screens complete from now on. */
    public synchronized void setPaid(String sku) {
        paid.add(sku);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        final ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                        .put("price", "$" + (1 + Math.floorMod(sku.hashCode(), 9)) + ".99")
                        .put("description", "Sandbox item " + sku).toString());
            }
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
        final Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        if (owned.containsKey(sku)) return answer(7);
        final Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
        if (paid.contains(sku)) {
            try {
                final JSONObject purchase = new JSONObject().put("orderId", "order." + (++orders))
                        .put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", "token." + orders);
                // Owned as soon as the buy intent is made, before any screen is shown. The store
                // records a purchase only when the user completes it.
                owned.put(sku, purchase);
                screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
            } catch (Exception e) {
                throw new RemoteException(e.toString());
            }
        }
        final Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        // Ignores type and continuationToken and answers in one page. The store filters by type
        // and may return INAPP_CONTINUATION_TOKEN.
        final ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (JSONObject purchase : owned.values()) {
                data.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
        final Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> i = owned.values().iterator(); i.hasNext(); ) {
            if (i.next().optString("purchaseToken").equals(purchaseToken)) {
                i.remove();
                return 0;
            }
        }
        return 8;
    }

    private static Bundle answer(int responseCode) {
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private String sign(String data) throws Exception {
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(developerKey);
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
