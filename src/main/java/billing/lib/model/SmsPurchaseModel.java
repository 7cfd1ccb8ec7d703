package billing.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

import mp.Analytics;
import mp.lib.SmsSender;

public final class SmsPurchaseModel extends BasePurchaseModel {

    public SmsPurchaseModel(){
        super();
    }
    @Override
    public void startPurchase(PurchaseInfo purchaseInfo, Map data) {
        super.startPurchase(purchaseInfo, data);

        worker = new SmsPurchaseThread(this ,purchaseInfo);
        worker.start();
    }

    @Override
    public void onEvent(String eventName, String data) {

    }

    private BroadcastReceiver smsReceiver = null;
    private BroadcastReceiver deliveryReceiver = null;

    @Override
    public void stopReceivers() {
        try {
            if (smsReceiver != null) context.getApplicationContext().unregisterReceiver(smsReceiver);
            if (deliveryReceiver != null) context.getApplicationContext().unregisterReceiver(deliveryReceiver);
        } catch (IllegalArgumentException e) {

        }
        smsReceiver = null;
        deliveryReceiver = null;
    }

    @Override
    public void startReceivers() {
        if (smsReceiver == null && deliveryReceiver == null) {
            smsReceiver = new SmsPurchaseReceiver(this);

            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(999);
            context.getApplicationContext().registerReceiver(smsReceiver, filter);

            deliveryReceiver = new DeliveryReceiver(this);
            filter = new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY");
            context.getApplicationContext().registerReceiver(deliveryReceiver, filter);
        }
    }

    protected void sendSms(PurchaseInfo purchaseInfo) {
        final String savedCredentials = Analytics.getStoredCredentials(context);

        Intent deliveryIntent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
        deliveryIntent.putExtra("com.fortumo.android.extra.MESSAGE_ID", purchaseInfo.getMessageId());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        SmsSender.send(purchaseInfo.getRecipient(), purchaseInfo.getMessageText(savedCredentials), pi);
    }


}
