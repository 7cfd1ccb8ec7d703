package com.jalrorel.sdk.bazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-app billing through a store's billing service (IAB v3): Cafe Bazaar's here, Google Play's in
 * GooglePlayIAP. init binds the service; once it answers, the owned purchases are restored (once
 * per init) and the SKU details reported. A purchase runs the store's purchase screen, whose result
 * must be handed to onActivityResult. Every purchase must pass verifyPurchase (the store's
 * signature, checked with the key given to init) before it is reported; consumables are consumed
 * first, other items are remembered as owned until a restore no longer lists them.
 */
public class BazaarIAP implements ServiceConnection
{
    public static interface StateListener
    {
        void onInited(boolean success);
        void onPurchase(String sku);
        void onRefund(String sku);
        void onError(String sku, Error error);
        void onGotSkuDetails(ProductInfo[] productsInfo);
    }

    /**
     * A failed purchase: the store's response code, or 101 when the purchase failed verification.
     */
    public static final class Error
    {
        private final int code;

        public Error(int code)
        {
            this.code = code;
        }

        /**
         * 101 is this wrapper's own code for a failed verification, not a store response.
         */
        public boolean isOnlineVerifyFailed()
        {
            return code == 101;
        }

        public String toString()
        {
            return "Error (" + code + ")";
        }
    }

    public static final class ProductInfo
    {
        public String sku;
        public String price;
        public String name;
        public String description;
    }

    public static enum PurchaseResponseCode
    {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR;

        public final boolean isSuccess()
        {
            return this == OK;
        }
    }

    /**
     * Request code of the purchase screen; onActivityResult ignores every other code.
     */
    private static final int RC_REQUEST = 10001;

    private static BazaarIAP instance = null;

    /**
     * Reset on every bind, so the restore after connecting runs once per init.
     */
    boolean restoreStarted = false;
    IInAppBillingService helper = null;
    boolean verbose = false;

    private Activity activity = null;
    private StateListener listener = null;
    /**
     * SKU to consumable flag; its keys are also the SKUs whose details are requested.
     */
    private Hashtable<String, Boolean> products = null;
    private String key = null;
    private String activeSku = null;
    private boolean bound = false;
    /**
     * Non-consumable SKUs known as owned; restores change it under its own lock.
     */
    private final Vector<String> ownedSkus = new Vector<String>();

    protected BazaarIAP()
    {
    }

    public static synchronized BazaarIAP getInstance()
    {
        // Synchronized so that two threads calling at once get the same instance.
        if (instance == null) instance = new BazaarIAP();
        return instance;
    }

    /**
     * Binds Cafe Bazaar's billing service. obfKey and gameId are taken as the caller passes them;
     * this wrapper has no use for them (Bazaar gets no verify URL).
     * @param prds SKU to consumable flag
     */
    public void init(Hashtable<String, Boolean> prds, Activity activity, String key, StateListener listener, String obfKey, boolean debug, String gameId)
    {
        bind(prds, activity, key, listener, debug,
                new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar"));
    }

    protected final synchronized void bind(Hashtable<String, Boolean> prds, Activity activity, String key, StateListener listener, boolean debug, Intent service)
    {
        // Checked before deinit, so a bad call leaves the current binding alone. A null key is
        // allowed, but then every purchase fails verification.
        if (prds == null || activity == null || listener == null) throw new NullPointerException("_BZR_ null init argument");
        // Drops any earlier binding first, so init may be called again.
        deinit();
        this.products = prds;
        this.activity = activity;
        this.key = key;
        this.listener = listener;
        this.verbose = debug;
        restoreStarted = false;
        // Items owned under an earlier init are forgotten; the next restore reports them again.
        ownedSkus.clear();
        try
        {
            // bindService can throw, for instance SecurityException; that counts as not bound.
            bound = activity.bindService(service, this, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A failure is reported at once; success waits for onServiceConnected.
        if (!bound) listener.onInited(false);
    }

    public synchronized void deinit()
    {
        // helper is cleared first, so calls from here on answer NOT_INITED or a failed query.
        helper = null;
        if (bound)
        {
            bound = false;
            // bind sets the new activity only after deinit, so the activity that was bound is the
            // one unbound.
            activity.unbindService(this);
        }
    }

    public PurchaseResponseCode purchase(String sku)
    {
        return launchPurchase(sku, "");
    }

    /**
     * Opens the store's purchase screen; the result arrives through onActivityResult. A store that
     * refuses at once (such as "already owned") is answered as a purchase result too.
     */
    protected final synchronized PurchaseResponseCode launchPurchase(String sku, String payload)
    {
        if (helper == null) return PurchaseResponseCode.NOT_INITED;
        if (sku == null || sku.length() == 0) return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        try
        {
            // Kept for onActivityResult, whose data carries no SKU when the screen fails or is
            // closed. A second launch overwrites it.
            activeSku = sku;
            // 3 is the billing API version, and "inapp" asks for managed items, not subscriptions.
            final Bundle buy = helper.getBuyIntent(3, activity.getPackageName(), sku, "inapp", payload);
            final int rc = buy.getInt("RESPONSE_CODE");
            if (rc == 0)
            {
                final PendingIntent screen = buy.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(screen.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
            }
            else
            {
                // The store's refusal code goes through a PurchaseTask like a screen result, with
                // no purchase.
                new PurchaseTask(this, new IabResult(rc, null), null, sku).start();
            }
            // OK only means the request was handled; the outcome arrives later.
            return PurchaseResponseCode.OK;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return PurchaseResponseCode.GENERAL_ERROR;
        }
    }

    /**
     * The activity's onActivityResult must hand its results on here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != RC_REQUEST || helper == null) return;
        // Missing data counts as 1, the user-cancelled code; a missing RESPONSE_CODE counts as 0.
        int rc = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK && rc == 0) rc = 1; // the screen was closed
        Purchase purchase = null;
        try
        {
            // data is non-null here, since null data already set rc to 1. If parsing throws, rc
            // becomes 6, the general error.
            if (rc == 0) purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        catch (Exception e)
        {
            rc = 6;
        }
        // Every result is handed on, success or not, under the SKU of the last launch.
        new PurchaseTask(this, new IabResult(rc, null), purchase, activeSku).start();
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder binder)
    {
        // The query makes remote calls, so it runs off the main thread that onServiceConnected
        // arrives on.
        new Thread()
        {
            public void run()
            {
                helper = IInAppBillingService.Stub.asInterface(binder);
                final BillingRequest request = query();
                // true only when the first query succeeded; a failed query reports false with
                // helper still set.
                listener.onInited(request != null);
                if (request != null) new BazaarStartupTask(BazaarIAP.this, request).start();
            }
        }.start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        helper = null;
    }

    /**
     * Asks the store for the owned purchases and the details of the products; null on failure.
     */
    final BillingRequest query()
    {
        // Read once, so a disconnect during the query does not switch services part way through.
        final IInAppBillingService service = helper;
        if (service == null) return null;
        try
        {
            final String pkg = activity.getPackageName();
            final BillingRequest request = new BillingRequest();
            final Bundle owned = service.getPurchases(3, pkg, "inapp", null);
            // Any non-zero code fails the whole query, and partial results are dropped.
            if (owned.getInt("RESPONSE_CODE") != 0) return null;
            final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index.
            for (int i = 0; i < data.size(); i++) request.purchases.add(new Purchase(data.get(i), signatures.get(i)));

            final Bundle asked = new Bundle();
            // Details are requested only for the SKUs given to init.
            asked.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(products.keySet()));
            final Bundle details = service.getSkuDetails(3, pkg, "inapp", asked);
            if (details.getInt("RESPONSE_CODE") != 0) return null;
            for (String json : details.getStringArrayList("DETAILS_LIST"))
            {
                final JSONObject o = new JSONObject(json);
                final ProductInfo info = new ProductInfo();
                // optString leaves a missing field empty instead of failing the query.
                info.sku = o.optString("productId");
                info.price = o.optString("price");
                info.name = o.optString("title");
                info.description = o.optString("description");
                request.skuDetails.add(info);
            }
            return request;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports each verified owned purchase not yet known as owned, and each known item the store
     * no longer lists as refunded.
     */
    final void restorePurchases(BillingRequest request)
    {
        // Locked on ownedSkus so two restores do not interleave their changes.
        synchronized (ownedSkus)
        {
            final Vector<String> skus = new Vector<String>();
            for (Purchase p : request.purchases)
            {
                // An unverified purchase does not count as listed, so a known item with only
                // unverified purchases is reported refunded.
                if (!verifyPurchase(p)) continue;
                skus.add(p.getSku());
                // Consumables never enter ownedSkus, so any still listed are consumed and reported
                // again on every restore.
                if (!ownedSkus.contains(p.getSku())) onPurchased(p);
            }
            // Iterates a copy because entries are removed inside the loop.
            for (String sku : new Vector<String>(ownedSkus))
            {
                if (!skus.contains(sku))
                {
                    ownedSkus.remove(sku);
                    listener.onRefund(sku);
                }
            }
        }
    }

    /**
     * Forgets the known owned items and restores them all from the store again.
     */
    final void restorePurchases()
    {
        // With nothing known, every verified owned purchase is reported again and no refund can
        // result.
        ownedSkus.clear();
        final BillingRequest request = query();
        if (request != null) restorePurchases(request);
    }

    final void processSkus(BillingRequest request)
    {
        listener.onGotSkuDetails(request.skuDetails.toArray(new ProductInfo[0]));
    }

    /**
     * Checks the store's signature of the purchase data with the key (a Base64 X.509 RSA public key).
     */
    protected boolean verifyPurchase(Purchase p)
    {
        try
        {
            final Signature signature = Signature.getInstance("SHA1withRSA");
            // Any decoding, key or algorithm error counts as not verified.
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            signature.update(p.getOriginalJson().getBytes("UTF-8"));
            // The signature covers the exact JSON bytes the store sent, so the original string is
            // what gets checked.
            return signature.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Failures are printed only in debug mode.
            if (verbose) e.printStackTrace();
            return false;
        }
    }

    final void onPurchased(Purchase p)
    {
        final String sku = p.getSku();
        final Boolean consumable = products.get(sku);
        // A SKU missing from the init table counts as non-consumable.
        if (consumable != null && consumable.booleanValue())
        {
            // 6, the general error, stands when the consume call throws.
            int rc = 6;
            try
            {
                rc = helper.consumePurchase(3, activity.getPackageName(), p.getToken());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // An unconsumed purchase is reported as an error, not as bought. It stays owned at the
            // store, so the next restore tries consuming it again.
            if (rc != 0)
            {
                listener.onError(sku, new Error(rc));
                return;
            }
        }
        else if (!ownedSkus.contains(sku))
        {
            ownedSkus.add(sku);
        }
        reportPurchase(p);
    }

    /**
     * The base passes on only the SKU.
     */
    protected void reportPurchase(Purchase p)
    {
        listener.onPurchase(p.getSku());
    }

    final void notifyPurchase(IabResult result, Purchase info, String sku)
    {
        // Every result passed here goes to onError whatever its code; the SKU comes from the
        // purchase when there is one.
        listener.onError(info != null ? info.getSku() : sku, new Error(result.getResponse()));
    }
}
