/*
 * Startup thread: restores purchases once, guarded by the shared restoreStarted flag, then always
 * processes SKUs for the request.
 */
package com.jalrorel.sdk.bazaar;

class BazaarStartupTask extends Thread
{
    final BillingRequest request;
    final BazaarIAP iap;
    
    BazaarStartupTask(BazaarIAP iap, BillingRequest request)
    {
        this.iap = iap;
        this.request = request;
    }
    
    public void run()
    {
        if (!iap.restoreStarted)
        {
            iap.restoreStarted = true;
            iap.restorePurchases(request);
        }
        iap.processSkus(request);
    }
}
