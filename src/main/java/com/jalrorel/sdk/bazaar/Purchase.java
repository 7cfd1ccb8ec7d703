package com.jalrorel.sdk.bazaar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's billing service reports it: its JSON data and the store's signature
 * of that data.
 */
public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String token;

    Purchase(String json, String signature) throws JSONException
    {
        // Malformed JSON throws here, so no Purchase exists for it.
        final JSONObject o = new JSONObject(json);
        // The JSON is kept exactly as received, because the signature is checked against these
        // exact characters.
        this.originalJson = json;
        this.signature = signature;
        // optString gives an empty string for a missing key, never null.
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("purchaseToken");
    }

    public String getSku()
    {
        return sku;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    String getToken()
    {
        return token;
    }

    public String toString()
    {
        return "Purchase: " + originalJson;
    }
}
