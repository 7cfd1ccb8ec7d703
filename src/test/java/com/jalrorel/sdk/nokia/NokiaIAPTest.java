package com.jalrorel.sdk.nokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class NokiaIAPTest {
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	private final Vector<String> lines = new Vector<String>();

	/** Plays the engine's listener: one line per callback. */
	private final NokiaIAP.StateListener listener = new NokiaIAP.StateListener() {
		// A failed purchase reports a null sku, hence lines like "error null 1".
		public void onError(String sku, NokiaIAP.Error error) { lines.add("error " + sku + " " + error.getCode()); }
		public void onInited(boolean res) { lines.add("inited " + res); }
		public void onPurchase(String sku) { lines.add("purchase " + sku); }
		public void onRefund(String sku) { lines.add("refund " + sku); }
	};

	private void await(String line) throws InterruptedException {
		// Waits up to 250 x 20 ms = 5 s. Removing the line means each callback is awaited once, so
		// a final "[]" shows no extra callbacks.
		for (int i = 0; i < 250 && !lines.contains(line); i++) Thread.sleep(20);
		assertTrue(line + " not in " + lines, lines.remove(line));
	}

	/** Binds NokiaIAP to the given store; "nsword" is a non-consumable, "npotion" a consumable. */
	private void init(INokiaIAPService.Stub store) throws InterruptedException {
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.nokia.payment.iapenabler", "InAppBillingService"), store);
		Hashtable<String, Boolean> products = new Hashtable<String, Boolean>();
		products.put("nsword", false);
		products.put("npotion", true);
		assertTrue(NokiaIAP.getInstance().init(products, main, listener, false));
		// Runs the pending main-thread work, including the service connection.
		shadowOf(Looper.getMainLooper()).idle();
		await("inited true");
	}

	/** Buys; the store's buy screen runs and its answer comes back to the activity as its result. */
	private void buy(String sku) throws InterruptedException {
		// purchase returns before the buy screen is requested, so the test waits for a request
		// newer than this one.
		ShadowActivity.IntentSenderRequest last = shadowOf(main).getLastIntentSenderRequest();
		assertEquals(NokiaIAP.PurchaseResponseCode.OK, NokiaIAP.getInstance().purchase(sku));
		for (int i = 0; i < 250 && shadowOf(main).getLastIntentSenderRequest() == last; i++) Thread.sleep(20);
		ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
		request.send();
		Intent screen = shadowOf(main).getNextStartedActivity();
		// The store's answer reaches the activity as the buy screen's result.
		shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
	}

	@Test
	public void buysAndConsumesOnlyWhatIsPaid() throws Exception {
		INokiaIAPService.Stub store = new INokiaIAPService.Stub(main);
		init(store);
		buy("nsword");
		// Not paid yet: error code 1, with no sku.
		await("error null 1");
		store.setPaid("nsword");
		store.setPaid("npotion");
		buy("nsword");
		await("purchase nsword");
		buy("npotion");
		await("purchase npotion");
		// Consumed, so the store sells it again and owns only the sword.
		buy("npotion");
		await("purchase npotion");
		// npotion was consumed after each purchase, so only nsword stays owned.
		assertEquals("[nsword]", store.getPurchases(3, null, "inapp", null, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
		assertEquals("[]", lines.toString());
	}

	@Test
	public void initReportsOwnedItemsAndRefunds() throws Exception {
		INokiaIAPService.Stub store = new INokiaIAPService.Stub(main);
		store.setPaid("nsword");
		// The store holds nsword before init, as if bought earlier.
		store.getBuyIntent(3, null, "nsword", "inapp", null); // bought before, e.g. on another install
		init(store);
		await("purchase nsword");
		// Buying it again: the store answers "already owned" and the purchases are synced anew.
		assertEquals(NokiaIAP.PurchaseResponseCode.OK, NokiaIAP.getInstance().purchase("nsword"));
		await("purchase nsword");
		INokiaIAPService.Stub other = new INokiaIAPService.Stub(main);
		other.setPaid("nshield");
		other.getBuyIntent(3, null, "nshield", "inapp", null);
		// Binding to a store that lacks nsword reports nshield as bought and nsword as refunded.
		init(other);
		await("purchase nshield");
		await("refund nsword");
		assertEquals("[]", lines.toString());
	}
}
