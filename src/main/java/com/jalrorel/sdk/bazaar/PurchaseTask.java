/*
 * Delivers one purchase result on its own thread: a successful purchase that passes verifyPurchase
 * goes to onPurchased, and every other outcome ends in notifyPurchase with the result it holds at
 * that point, including a failed verification or an exception.
 */
package com.jalrorel.sdk.bazaar;

class PurchaseTask extends Thread
{
    final IabResult result;
    final Purchase info;
    final String sku;
    final BazaarIAP iap;
    
    PurchaseTask(BazaarIAP iap, IabResult result, Purchase info, String sku)
    {
        this.iap = iap;
        this.result = result;
        this.info = info;
        this.sku = sku;
    }
    
    public void run()
    {
        IabResult rslt = result;
        
        try
        {
            // With no helper nothing is reported, not even through notifyPurchase.
            if (iap.helper == null) return;
            if (iap.verbose) System.out.println("_BZR_ oIPF: " + rslt + "/" + info + ", _activeSku=" + sku);
            if (rslt.isSuccess())
            {
                if (iap.verifyPurchase(info))
                {
                    iap.onPurchased(info);
                    return;
                }
                // A success that fails verification is reported as a result with code 101.
                rslt = new IabResult(101, null);
            }
            else if (rslt.getResponse() == 7) iap.restorePurchases();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        iap.notifyPurchase(rslt, info, sku);
    }
}
