package com.jalrorel.sdk.openiab;

import static org.junit.Assert.assertEquals;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * OpenIAB purchases on the running activity, with the store helper stand-in; no purchase manager
 * exists for OpenIAB, so the test plays OpenIAP's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenIAPTest implements BazaarIAP.StateListener {
	/**
	 * Callbacks come from other threads; next() waits up to 10 s and returns null on a timeout,
	 * which fails the comparison.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	public void onInited(boolean success) {
		events.add("inited " + success);
	}

	public void onPurchase(String sku) {
		events.add("purchase " + sku);
	}

	public void onRefund(String sku) {
		events.add("refund " + sku);
	}

	public void onError(String sku, BazaarIAP.Error error) {
		events.add("error " + sku + " " + error);
	}

	public void onGotSkuDetails(BazaarIAP.ProductInfo[] productsInfo) {
		String skus = "skus";
		for (BazaarIAP.ProductInfo info : productsInfo) skus += " " + info.sku + "=" + info.name + " " + info.price + " " + info.description;
		events.add(skus);
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void purchasesAndRestores() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		Hashtable<String, Boolean> products = new Hashtable<String, Boolean>();
		products.put("gem", false);
		OpenIAP iap = OpenIAP.getInstance();
		iap.init(products, activity, this, false);
		assertEquals("inited true", next());
		// Format: sku=name price description.
		assertEquals("skus gem=gem $2.99 Sandbox item gem", next());
		assertEquals(BazaarIAP.PurchaseResponseCode.OK, iap.purchase("gem"));
		// Not paid yet: error 1.
		assertEquals("error gem Error (1)", next());
		OpenIabHelper.setPaid("gem");
		iap.purchase("gem");
		assertEquals("purchase gem", next());
		// Already owned: the owned items are restored, then the purchase is answered.
		iap.purchase("gem");
		assertEquals("purchase gem", next());
		// After restoring the owned item, the purchase itself is answered with error 7.
		assertEquals("error gem Error (7)", next());
		// A new session's first inventory restores what the store holds.
		iap.init(products, activity, this, false);
		assertEquals("inited true", next());
		// On init the restored purchase comes before the sku details.
		assertEquals("purchase gem", next());
		assertEquals("skus gem=gem $2.99 Sandbox item gem", next());
		// OpenIAP is one shared instance; its session ends here before the next test.
		iap.deinit();
	}
}
