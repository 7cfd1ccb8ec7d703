package billing.lib.model;

import mp.Analytics;
import mp.lib.PurchaseInfoRequest;

final class ServerPurchaseListener implements PurchaseInfoRequest.Listener{
    private SmsPurchaseThread model;

    ServerPurchaseListener(SmsPurchaseThread model){
        this.model = model;
    }

    @Override
    public void onPurchaseInfo(PurchaseInfo pi) {
        synchronized (pi){
            if (pi.getStatus() != 1){
                Analytics.logEvent("purchase info from server");
                model.model.listener.onPurchaseUpdated();
            }
        }
    }
}
