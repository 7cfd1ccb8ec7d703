/*
 * Connects the BazaarIAP singleton to the shared purchase interface. start reads a game id and a
 * SKU-to-consumable table from the tagged additionalParams string. It then initializes BazaarIAP
 * with them, the billing key and this object as state listener, and registers an activity-result
 * forwarder with HCApplication; stop reverses both steps. The enabled flag is set in start and
 * later replaced by the onInited result, and addPurchase refuses to run while it is false.
 * Purchase, refund, error and SKU-detail callbacks become IPurchaseEventListener calls tagged
 * ABILLING_TYPE_BAZAAR.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BazaarPurchaseManager implements IPurchaseManager, BazaarIAP.StateListener {
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Set to true by start and overwritten by onInited with the init outcome; isStarted and
     * addPurchase read it.
     */
    private boolean enabled = false;
    private static final boolean DEBUG = false;

    /**
     * Converted to a String and passed as an init argument to BazaarIAP.
     */
    private static final byte[] obfuscatedKey = new byte[]{
            (byte) 'P', (byte) 'L', (byte) 'A', (byte) 'C', (byte) 'E', (byte) 'H', (byte) 'O', (byte) 'L', (byte) 'D', (byte) 'E', (byte) 'R',
    };

    @Override
    public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams) {
        Log.v("_BZR_", "_BZR_ start");

        // The billing key and the listener are required. A missing additionalParams is only
        // logged, and parsing then yields a null game id and an empty consumables table.
        if (billingKey == null || billingKey.length() == 0) {
            Log.e(this.getClass().getName(), "_BZR_ Start failed. The billing key argument is EMPTY but Bazaar requires it");
            return false;
        }

        if (listener == null) {
            Log.e(this.getClass().getName(), "_BZR_ Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(this.getClass().getName(), "_BZR_ Possible error! need additionalParams!");
        }

        // Set before init so isStarted reports true at once; onInited later replaces it with the
        // actual result.
        enabled = true;

        this.purchaseEventListener = listener;
        final String gameId = parseGameId(additionalParams);
        final Hashtable<String, Boolean> prdcs = parseConsumables(additionalParams);

        BazaarIAP.getInstance().init(
                prdcs
                , HCApplication.getInstance()
                , billingKey
                , this
                , new String(obfuscatedKey)
                , DEBUG
                , gameId
        );

        // Added after init so that HCApplication's onActivityResult calls reach BazaarIAP until
        // stop removes the forwarder.
        HCApplication.addListener(activityEventListener);

        // start returns true here whether or not the asynchronous init later succeeds.
        SystemClock.sleep(10L);

        return true;
    }

    @Override
    public void stop() {
        BazaarIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public boolean addPurchase(String productId, int quantity, String developerPayload) {
        boolean result = false;
        // A null or empty productId returns false without logging.
        if (!enabled) {
            Log.e("_BZR_ BazaarPurchaseManager", "_BZR_ addPurchase failed. not enabled!");
        } else if (productId != null && productId.length() > 0) {
            try {
                // quantity and developerPayload are ignored. Any exception from the SDK is printed
                // and leaves the result false.
                final BazaarIAP.PurchaseResponseCode res = BazaarIAP.getInstance().purchase(productId);
                if (res.isSuccess()) {
                    result = true;
                } else {
                    Log.e(this.getClass().getName(), "_BZR_ aP error: " + res);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void finishTransaction(Object data) {
    }

    @Override
    public void onInited(boolean success) {
        // Replaces the value set in start, so a failed init disables addPurchase.
        enabled = success;
    }

    @Override
    public void onPurchase(String productId) {
        // Purchases and refunds always report a count of 1, with null payloadData and signature.
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, productId, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String productId) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, productId, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

    @Override
    public void onError(String productId, BazaarIAP.Error error) {
        // The state defaults to FAILED. It becomes FAILED_VERIFY only when a non-null error
        // reports that online verification failed; a null error stays FAILED.
        int errCode = Const.ABILLING_PURCHASE_STATE_FAILED;

        if (error != null) {
            if (error.isOnlineVerifyFailed()) {
                errCode = Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY;
            }
        }

        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, productId, 1, errCode, null, null);
    }

    @Override
    public void onGotSkuDetails(BazaarIAP.ProductInfo[] productsInfo) {
        // The record format matches the Amazon manager: sku, price, name and description joined by
        // FIELD_DELIM and ended by REC_DELIM. Null fields become empty and null entries are
        // skipped, while a null array still delivers an empty string.
        String skuDetailsString = "";

        if (productsInfo != null) {
            BazaarIAP.ProductInfo info;
            for (int i = 0; i < productsInfo.length; i++) {
                info = productsInfo[i];
                if (info != null) {
                    String tmp = "";
                    tmp += (info.sku == null) ? ("") : (info.sku);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    tmp += (info.price == null) ? ("") : (info.price);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    tmp += (info.name == null) ? ("") : (info.name);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    tmp += (info.description == null) ? ("") : (info.description);
                    tmp += IPurchaseEventListener.REC_DELIM;
                    skuDetailsString += tmp;
                }
            }
        }
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_BAZAAR, skuDetailsString);
    }

    /**
     * Registered with HCApplication on start and removed on stop; hands activity results to BazaarIAP.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            BazaarIAP.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Returns the text between "<name>--BEGIN" and "<name>--END"; for example,
     * "GID--BEGIN42GID--END" with "GID" gives "42". The group is greedy, so with two pairs on one
     * line it runs to the last END marker, and without DOTALL it never crosses a line break.
     * Returns null on empty arguments or no match. paramName is inserted into the regex unquoted.
     */
    private final String getParamValue(final String addParams, final String paramName) {
        String result = null;
        if (addParams != null && addParams.length() > 0 && paramName != null && paramName.length() > 0) {
            try {
                final String strPattern = paramName + "--BEGIN(.*)" + paramName + "--END";
                Pattern pat = Pattern.compile(strPattern);
                Matcher m = pat.matcher(addParams);
                if (m.find()) {
                    result = m.group(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    private final String parseGameId(final String addParams) {
        return getParamValue(addParams, "GID");
    }

    private final String parseVerifyUrl(final String addParams) {
        return getParamValue(addParams, "VRFYURL");
    }

    private final String parseOVErrorText(final String addParams) {
        return getParamValue(addParams, "ONLN_VRF_ER");
    }

    /**
     * Builds a SKU-to-consumable table from the PRDCTS value. Example: "Prd1=1;Prd2=0" gives
     * Prd1→true and Prd2→false, because only "1" means consumable. Entries without exactly two
     * '='-separated parts, or with an empty SKU, are skipped; split drops a trailing empty piece,
     * so "Prd3=" is skipped too. A repeated SKU keeps its last value.
     */
    private final Hashtable<String, Boolean> parseConsumables(final String addParams) {
        String prdcs;
        Hashtable<String, Boolean> cons = new Hashtable<String, Boolean>();
        prdcs = getParamValue(addParams, "PRDCTS");
        if (prdcs != null && prdcs.length() > 0) {
            try {
                String[] prdArr = null;
                prdArr = prdcs.split(";"); // Prd1=1;Prd2=0;Prd3=0;Prd4=1;

                for (String s : prdArr) {
                    String[] splt = s.split("=");
                    if (splt != null && splt.length == 2 && splt[0] != null && splt[0].length() > 0) {
                        String sku = splt[0];
                        boolean consumable = false;
                        try {
                            consumable = "1".equals(splt[1]);
                        } catch (Exception ex) {
                        }
                        cons.put(sku, consumable);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return cons;
    }
}
