package com.jalrorel.sdk.nokia;

import org.json.JSONObject;

/**
 * One purchase, read from the purchase data (JSON) the store returns.
 */
class Purchase {
	private final String json;
	private final String productId;
	private final String token;

	Purchase(String json) throws org.json.JSONException {
		// Malformed JSON throws, so no Purchase is made.
		JSONObject o = new JSONObject(json);
		this.json = json;
		// A missing field reads as null, not as an empty string.
		productId = o.optString("productId", null);
		token = o.optString("purchaseToken", null);
	}

	String getProductId() { return productId; }
	String getToken() { return token; }

	@Override
	public String toString() {
		return "Purchase " + json;
	}
}
