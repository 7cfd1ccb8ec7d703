package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalrorel.game.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the engine: creates the Amazon manager on the running activity and listens to it. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest implements IPurchaseEventListener {
	/**
	 * Events may be added while the test thread is reading them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void handlePurchaseEvent(int type, String item, int count, int state, Object payload, String signature) {
		events.add(type + " " + item + " " + count + " " + state + " " + payload + " " + signature);
	}

	@Override
	public void handleSkuDetails(int type, String skuDetails) {
		events.add(type + " " + skuDetails);
	}

	/** Runs the main looper, where the store answers, until the n-th event has come; returns it. */
	private String event(int n) throws InterruptedException {
		// Waits at most 250 × 20 ms, about five seconds.
		for (int i = 0; i < 250 && events.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Needs exactly n events, so an extra one also fails; the message lists them all.
		assertEquals(events.toString(), n, events.size());
		return events.get(n - 1);
	}

	@Test
	public void startListsSkusAndPurchasesAnswerUnpaidUntilPaid() throws InterruptedException {
		Robolectric.buildActivity(MainActivity.class).create().start().resume();
		IPurchaseManager manager = new AmazonPurchaseManager();
		assertTrue(manager.start(this, "key", "sku1,sku2"));
		// The store has not yet said it is there, so the purchase is not sent.
		assertFalse(manager.addPurchase("sku1", 1, null));

		String details = event(1);
		assertTrue(details, details.startsWith(Const.ABILLING_TYPE_AMAZON + " ") && details.endsWith(IPurchaseEventListener.REC_DELIM));
		// substring(2) drops the type and its space, which holds only while the type is one digit.
		String[] records = details.substring(2).split(IPurchaseEventListener.REC_DELIM);
		TreeSet<String> skus = new TreeSet<String>();
		for (String record : records) {
			// The -1 keeps trailing empty fields, so an empty last field is still caught.
			String[] fields = record.split(IPurchaseEventListener.FIELD_DELIM, -1);
			assertEquals(record, 4, fields.length);
			assertFalse(record, Arrays.asList(fields).contains(""));
			skus.add(fields[0]);
		}
		assertEquals("[sku1, sku2]", skus.toString());

		assertTrue(manager.addPurchase("sku1", 1, null));
		// An unpaid item gives a failed-state event with no payload or signature.
		assertEquals("3 sku1 1 " + Const.ABILLING_PURCHASE_STATE_FAILED + " null null", event(2));
		PurchasingManager.setItemPaid("sku1");
		assertTrue(manager.addPurchase("sku1", 1, null));
		assertEquals("3 sku1 1 " + Const.ABILLING_PURCHASE_STATE_PURCHASED + " null null", event(3));

		// A null SKU is refused without an event.
		assertFalse(manager.addPurchase(null, 1, null));
		manager.stop();
		assertFalse(manager.addPurchase("sku1", 1, null));
		// The refused calls sent no events.
		assertEquals(3, events.size());
	}
}
