package com.jalrorel.sdk.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Fortumo's payment status broadcast (mp.info.PAYMENT_STATUS_CHANGED, under the permission
 * FortumoBase enables) and hands it to FortumoBase.
 */
public class PaymentStatusReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // All handling lives in FortumoBase; this receiver keeps no state between broadcasts.
        FortumoBase.onReceiveEvent(context, intent);
    }
}
