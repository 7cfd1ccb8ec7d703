package com.jalrorel.sdk.google;

import android.app.Activity;
import android.content.Intent;

import com.jalrorel.sdk.bazaar.BazaarIAP;
import com.jalrorel.sdk.bazaar.Purchase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * Google Play in-app billing: BazaarIAP's flow on Google Play's billing service. A purchase carries
 * the caller's payload, which comes back with onPurchase. With a verify URL, a purchase whose
 * signature checks out must also be confirmed by that server: the game id, the purchase data and
 * its signature are posted there, and only an HTTP 200 answer confirms it.
 */
public class GooglePlayIAP extends BazaarIAP
{
    public static interface StateListener
    {
        void onInited(boolean success);
        void onPurchase(String sku, String payload);
        void onRefund(String sku);
        void onError(String sku, Error error);
        void onGotSkuDetails(ProductInfo[] productsInfo);
    }

    private static GooglePlayIAP instance = null;

    private StateListener listener = null;
    private String gameId = null;
    private String verifyUrl = null;

    /**
     * Adapts the base flow's listener to this one; the base onPurchase has no payload, so null is
     * passed on.
     */
    private final BazaarIAP.StateListener forward = new BazaarIAP.StateListener()
    {
        public void onInited(boolean success)
        {
            listener.onInited(success);
        }

        public void onPurchase(String sku)
        {
            listener.onPurchase(sku, null);
        }

        public void onRefund(String sku)
        {
            listener.onRefund(sku);
        }

        public void onError(String sku, Error error)
        {
            listener.onError(sku, error);
        }

        public void onGotSkuDetails(ProductInfo[] productsInfo)
        {
            listener.onGotSkuDetails(productsInfo);
        }
    };

    private GooglePlayIAP()
    {
    }

    public static synchronized GooglePlayIAP getInstance()
    {
        if (instance == null) instance = new GooglePlayIAP();
        return instance;
    }

    public synchronized void init(Hashtable<String, Boolean> prds, Activity activity, String publicKey, StateListener listener, boolean debug, String gameId, String verifyUrl)
    {
        // Throws before anything is stored, so a failed init changes no state.
        if (listener == null) throw new NullPointerException("null listener");
        this.listener = listener;
        this.gameId = gameId;
        this.verifyUrl = verifyUrl;
        // The package is set so the intent binds only to the Play Store's billing service.
        bind(prds, activity, publicKey, forward, debug,
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"));
    }

    public PurchaseResponseCode purchase(String sku, String payload)
    {
        return launchPurchase(sku, payload);
    }

    @Override
    protected void reportPurchase(Purchase p)
    {
        listener.onPurchase(p.getSku(), p.getDeveloperPayload());
    }

    /**
     * The signature is checked first, so a bad signature never causes a network call.
     */
    @Override
    protected boolean verifyPurchase(Purchase p)
    {
        if (!super.verifyPurchase(p)) return false;
        // A null or empty URL means the signature alone decides.
        if (verifyUrl == null || verifyUrl.length() == 0) return true;
        try
        {
            final HttpURLConnection c = (HttpURLConnection) new URL(verifyUrl).openConnection();
            // Each of connect and read may take up to 15 s, so this call can block for about 30 s.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            // A null game id is posted as an empty value. Each field is URL-encoded, so '&' or '='
            // inside the data cannot split the form.
            final String body = "gid=" + URLEncoder.encode(gameId == null ? "" : gameId, "UTF-8")
                    + "&data=" + URLEncoder.encode(p.getOriginalJson(), "UTF-8")
                    + "&sign=" + URLEncoder.encode(p.getSignature(), "UTF-8");
            c.getOutputStream().write(body.getBytes("UTF-8"));
            // Any answer other than 200, redirects included, leaves the purchase unconfirmed.
            final boolean confirmed = c.getResponseCode() == HttpURLConnection.HTTP_OK;
            c.disconnect();
            return confirmed;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
