/*
 * Stand-in for the Nokia store's in-app billing service interface (the IAP Enabler's, not in the
 * tree), with the store service itself as its Stub. Nothing is paid for unless a test's own
 * setPaid call sets a product paid: the buy screen of any other product answers cancelled (1).
 * A paid product is owned until it is consumed; buying an owned one answers 7 (already owned).
 */
package com.jalrorel.sdk.nokia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface INokiaIAPService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) throws RemoteException;

	public static class Stub extends Binder implements INokiaIAPService {
		private final Context context;
		private final Set<String> paid = new HashSet<String>();
		private final Map<String, String> owned = new LinkedHashMap<String, String>(); // product -> token
		private int purchases = 0;

		public Stub(Context context) {
			this.context = context;
		}

		public static INokiaIAPService asInterface(IBinder binder) {
			return binder instanceof INokiaIAPService ? (INokiaIAPService) binder : null;
		}

		public synchronized void setPaid(String productId) {
			paid.add(productId);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		/** The buy screen's answer travels in the screen's intent: cancelled, or the new purchase. */
		@Override
		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			if (owned.containsKey(productId)) {
				bundle.putInt("RESPONSE_CODE", 7);
				return bundle;
			}
			Intent screen = new Intent("com.nokia.payment.iapenabler.BUY");
			purchases++;
			if (paid.contains(productId)) {
				owned.put(productId, "t" + purchases);
				screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data(productId));
			}
			else screen.putExtra("RESPONSE_CODE", 1);
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, purchases, screen, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>(owned.keySet());
			ArrayList<String> data = new ArrayList<String>();
			for (String productId : items) data.add(data(productId));
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return bundle;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) {
			if (purchaseToken == null || !purchaseToken.equals(owned.get(productId))) return 8;
			owned.remove(productId);
			return 0;
		}

		private String data(String productId) {
			return "{\"productId\":" + JSONObject.quote(productId) + ",\"purchaseToken\":\"" + owned.get(productId) + "\"}";
		}
	}
}
