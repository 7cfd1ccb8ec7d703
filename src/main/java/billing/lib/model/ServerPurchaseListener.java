package billing.lib.model;

import mp.Analytics;
import mp.lib.PurchaseInfoRequest;

final class ServerPurchaseListener implements PurchaseInfoRequest.Listener{
    private SmsPurchaseThread thread;

    ServerPurchaseListener(SmsPurchaseThread thread){
        this.thread = thread;
    }

    @Override
    public void onPurchaseInfo(PurchaseInfo pi) {
        synchronized (pi){
            if (pi.getStatus() != 1){
                Analytics.logEvent("purchase info from server");
                thread.model.listener.onPurchaseUpdated();
            }
        }
    }
}
