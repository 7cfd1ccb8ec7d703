/*
 * Background start-up pass started by FortumoBase.init: after a short pause it delivers events
 * stored by earlier runs, then prices and restores the products FortumoBase currently holds.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Context;
import android.os.SystemClock;

final class FortumoInitThread extends Thread
{
    final Context context;
    
    FortumoInitThread(Context context)
    {
        this.context = context;
    }
    
    @Override
    public void run()
    {
        SystemClock.sleep(222);
        FortumoBase.dispatchQueuedEvents(context);
        FortumoBase.processSkus(FortumoBase.products, context);
    }
}
