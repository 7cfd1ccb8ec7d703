package com.jalrorel.sdk.nokia;

import android.os.IBinder;

/**
 * Finishes the connection: takes the bound service, checks that it bills in-app items, reports
 * the init result and then syncs the purchases.
 */
class ServiceConnectedThread extends Thread {

	final NokiaIAP iap;
	final IBinder binder;

	ServiceConnectedThread(NokiaIAP iapInstance, IBinder binder)
	{
		iap = iapInstance;
		this.binder = binder;
	}

	@Override
	public void run() {
		// Stays false when the service throws, so the init is reported as failed.
		boolean ok = false;
		try {
			iap.service = INokiaIAPService.Stub.asInterface(binder);
			int rc = iap.service.isBillingSupported(3, iap.activity.getPackageName(), "inapp");
			if (iap.isDebug()) System.out.println("N_B isBillingSupported rc=" + rc);
			ok = rc == 0;
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		iap.inited = ok;
		// A throwing listener is caught, so purchases are still requested.
		try {
			iap.listener.onInited(ok);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		// Called whether or not billing is supported.
		iap.requestPurchases();
	}
}
