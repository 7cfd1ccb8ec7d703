package com.jalrorel.sdk.fortumo;

import android.content.Context;

/**
 * Hands the queued payment events to the listener off the receiver's thread.
 */
final class FortumoDispatchThread extends Thread
{
    /**
     * Kept for the dispatch; the thread holds it until run ends.
     */
    final Context context;
    
    FortumoDispatchThread(Context context)
    {
        this.context = context;
    }
    
    @Override
    public void run()
    {
        FortumoBase.dispatchQueuedEvents(context);
    }
}
