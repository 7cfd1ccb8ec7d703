package com.jalrorel.sdk.bazaar;

import java.util.Vector;

/**
 * What one query of the store's billing service answers: the owned purchases and the details of
 * the SKUs asked.
 */
class BillingRequest
{
    /**
     * Both lists start empty and are never replaced, since the fields are final.
     */
    final Vector<Purchase> purchases = new Vector<Purchase>();
    final Vector<BazaarIAP.ProductInfo> skuDetails = new Vector<BazaarIAP.ProductInfo>();
}
