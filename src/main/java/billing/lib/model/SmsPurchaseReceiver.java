package billing.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import mp.Analytics;
import mp.lib.DeviceUtils;

final class SmsPurchaseReceiver extends BroadcastReceiver{
    private SmsPurchaseModel owner;

    SmsPurchaseReceiver(SmsPurchaseModel owner){
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            List<PurchaseInfo> list = new LinkedList<PurchaseInfo>();

            synchronized (BasePurchaseModel.pendingPurchases){
                list.addAll(BasePurchaseModel.pendingPurchases);
            }

            final Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                if (TextUtils.isEmpty(message.getMessageBody())){
                    continue;
                }

                for (PurchaseInfo pi : list){
                    // only purchases whose SMS has been sent are waiting for a reply
                    if (pi.getStatus() != 1){
                        continue;
                    }

                    final String textContent = message.getMessageBody();
                    boolean check1 = textContent.contains(pi.getBillingKeyword());
                    boolean check2 = !TextUtils.isEmpty(pi.getAltBillingKeyword()) && textContent.contains(pi.getAltBillingKeyword());

                    if (check1 || check2){
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("service id", pi.getServiceId());
                        Analytics.logEvent("purchase sms received", params);

                        synchronized (pi){
                            pi.setStatus(2);
                            pi.save(owner.database);
                        }

                        owner.listener.onPurchaseUpdated();

                        synchronized (BasePurchaseModel.pendingPurchases){
                            BasePurchaseModel.pendingPurchases.remove(pi);
                        }
                        continue;
                    }

                    check1 = pi.getType() == 1 || pi.getType() == 3;
                    check2 = !TextUtils.isEmpty(pi.getCode());

                    if (check1 && check2){
                        final String code = pi.getCode();
                        check1 = textContent.contains(code);
                        if (check1){
                            synchronized (pi) {
                                pi.setReplyText(textContent);
                                pi.save(owner.database);
                            }
                            continue;
                        }
                    }

                    check1 = textContent.contains(pi.getReceiptKeyword());
                    check2 = !TextUtils.isEmpty(pi.getAltReceiptKeyword()) && textContent.contains(pi.getAltReceiptKeyword());

                    if (check1 || check2){
                        synchronized (pi){
                            pi.setStatus(3);
                            pi.save(owner.database);
                        }

                        new PurchaseRecord(context, pi.getServiceId(), pi.getProductId()).store();
                        new PurchaseReport(context, pi.getServiceId(), pi.getProductId(), DeviceUtils.getDeviceId(context)).send();

                        synchronized (BasePurchaseModel.pendingPurchases){
                            BasePurchaseModel.pendingPurchases.remove(pi);
                        }

                        owner.listener.onPurchaseUpdated();
                    }
                }
            }
        } catch (Exception e){
        }
    }
}
