/*
 * Connects the FortumoBase SDK to the shared purchase interface. start parses SKU, price and
 * consumable flag for each product from the PRDCTS section of the params, keeps that list in
 * products and hands it to FortumoBase.init. Only a successful init enables the manager.
 * addPurchase converts a SKU to its position in that same list, so the order stored by start
 * defines the indices FortumoBase receives. FortumoBase reports events and SKU details through the
 * EventListener methods, which forward them to IPurchaseEventListener as ABILLING_TYPE_FORTUMO.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoBase;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FortumoPurchaseManager implements IPurchaseManager, FortumoBase.EventListener {
    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;
    private static final boolean DEBUG = false;
    /**
     * Filled by start and kept so that getIndexBySku can map a SKU to the index passed to
     * FortumoBase.purchase.
     */
    private Vector<FortumoBase.Product> products = null;

    @Override
    public boolean start(IPurchaseEventListener listener, String billingKey, String productList) {
        Log.v("_fortumo_", "_fortumo_ start");

        if (listener == null) {
            Log.e(this.getClass().getName(), "_fortumo_ Start failed. listener == null");
            return false;
        }

        // Only logged; parseProducts then returns an empty list, which init still receives.
        if (productList == null || productList.length() == 0) {
            Log.e(this.getClass().getName(), "_fortumo_ Possible error! need additionalParams!");
        }

        this.purchaseEventListener = listener;
        products = parseProducts(productList);

        boolean result = FortumoBase.init(
                products
                , this
                , HCApplication.getInstance()
                , DEBUG
        );

        Log.v("_f_ FPM", "_f_ FPM.s i:" + result);
        // Here enabled follows the init result directly, and the short pause happens only on
        // success.
        if (result) {
            enabled = true;
            SystemClock.sleep(10L);
            return true;
        } else {
            enabled = false;
            return false;
        }
    }

    @Override
    public void stop() {
        FortumoBase.destroy();
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public boolean addPurchase(String productId, int quantity, String developerPayload) {
        boolean result = false;

        if (!enabled) {
            Log.e("_fortumo_ FortumoPurchaseManager", "_fortumo_ addPurchase failed. not enabled!");
        } else if (productId != null && productId.length() > 0) {
            try {
                final FortumoBase.PurchaseResponseCode res =
                        FortumoBase.purchase(getIndexBySku(productId), null, HCApplication.getInstance());

                // Only PurchaseResponseCode.OK counts as success. Any other code is logged and any
                // exception is printed, and both cases return false.
                if (res == FortumoBase.PurchaseResponseCode.OK) {
                    result = true;
                } else {
                    Log.e(this.getClass().getName(), "_fortumo_ aP error: " + res);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void finishTransaction(Object data) {
        /* EMPTY */
    }

    @Override
    public void onEvent(FortumoBase.Event e) {
        try {
            // Worked: status 0 reports PURCHASED and any nonzero status reports FAILED, always
            // with a count of 1. Exceptions thrown while forwarding are printed and dropped.
            final int status = (e.status != 0) ? Const.ABILLING_PURCHASE_STATE_FAILED : Const.ABILLING_PURCHASE_STATE_PURCHASED;
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_FORTUMO, e.productId, 1, status, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGotSkuDetails(Vector<FortumoBase.Product> productsInfo) {
        // Each record is id, price and title, each followed by FIELD_DELIM, then REC_DELIM, so a
        // record ends with FIELD_DELIM before REC_DELIM and has no description. Null fields become
        // empty and null entries are skipped.
        String skuDetailsString = "";

        if (productsInfo != null) {
            FortumoBase.Product info;
            for (int i = 0; i < productsInfo.size(); i++) {
                info = productsInfo.get(i);
                if (info != null) {
                    String tmp = "";
                    tmp += (info.id == null) ? ("") : (info.id);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    tmp += (info.price == null) ? ("") : (info.price);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    tmp += (info.title == null) ? ("") : (info.title);
                    tmp += IPurchaseEventListener.FIELD_DELIM;
                    skuDetailsString += tmp;
                    skuDetailsString += IPurchaseEventListener.REC_DELIM;
                }
            }
        }

        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_FORTUMO, skuDetailsString);
    }

    /**
     * Returns the text between "<name>--BEGIN" and "<name>--END", for example "42" from
     * "GID--BEGIN42GID--END". The match is greedy within one line. Returns null on empty
     * arguments, no match or a regex error.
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

    /**
     * A linear search that returns the first index whose id equals sku, or -1 when sku or products
     * is null or nothing matches. Example: for products [Prd1, Prd2] and "Prd2" it returns 1.
     */
    private final int getIndexBySku(final String sku) {
        int result = -1;
        if (sku != null && products != null) {
            for (int i = 0; i < products.size(); i++) {
                if (sku.equals(products.get(i).id)) {
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Example: "Prd1=1.00=0;Prd2=0.99=1" yields Product(Prd1, "1.00", null, false) and then
     * Product(Prd2, "0.99", null, true), in input order. An entry needs exactly three
     * '='-separated parts with a non-empty SKU and price, or it is skipped. A duplicate SKU is
     * added twice, and getIndexBySku finds the first.
     */
    private final Vector<FortumoBase.Product> parseProducts(final String addParams) {
        String prdcs;
        Vector<FortumoBase.Product> prds = new Vector<FortumoBase.Product>();
        prdcs = getParamValue(addParams, "PRDCTS");
        if (prdcs != null && prdcs.length() > 0) {
            try {
                String[] prdArr = null;
                prdArr = prdcs.split(";"); // Prd1=1.00=0;Prd2=0.99=1;Prd3=2.00=1;

                for (String s : prdArr) {
                    String[] splt = s.split("=");
                    if (splt != null && splt.length == 3 && splt[0] != null && splt[0].length() > 0 && splt[1] != null && splt[1].length() > 0) {
                        String sku = splt[0];
                        String price = splt[1];
                        boolean consumable = false;
                        try {
                            consumable = "1".equals(splt[2]);
                        } catch (Exception ex) {
                        }
                        prds.addElement(
                                new FortumoBase.Product(sku
                                        , price
                                        , null
                                        , consumable)
                        );
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return prds;
    }
}
