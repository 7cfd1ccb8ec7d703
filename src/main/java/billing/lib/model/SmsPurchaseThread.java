package billing.lib.model;

import mp.lib.PurchaseInfoRequest;

/**
 * Sends one purchase's SMS, marks it sent and asks the server about it.
 */
final class SmsPurchaseThread extends Thread {
    final SmsPurchaseModel model;
    private final PurchaseInfo purchaseInfo;

    SmsPurchaseThread(SmsPurchaseModel model, PurchaseInfo purchaseInfo){
        this.model = model;
        this.purchaseInfo = purchaseInfo;
    }

    @Override
    public void run() {
        try {
            model.sendSms(purchaseInfo);
            // The status and the stored row change together under the purchase's lock, the same
            // lock startPurchase saves under.
            synchronized (purchaseInfo){
                purchaseInfo.setStatus(1);
                purchaseInfo.save(model.database);
            }
            new PurchaseInfoRequest(purchaseInfo, new ServerPurchaseListener(this)).send();
        } catch (Exception e){
            // When the send throws, the status change and server request are skipped, and the
            // purchase stays at status 0.
            e.printStackTrace();
        }
    }
}
