package com.jalrorel.sdk.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.MainActivity;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SamsungIAPTest {
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	/**
	 * One shared instance for all tests, so init() always deinits first.
	 */
	private final SamsungIAP iap = SamsungIAP.getInstance();
	private final Vector<String> lines = new Vector<String>();

	/** Plays the engine's listener: one line per callback. */
	private final SamsungIAP.StateListener listener = new SamsungIAP.StateListener() {
		public void onInited(boolean success) { lines.add("inited " + success); }
		public void onError(String itemId, SamsungIAP.Error error) { lines.add("error " + itemId + " " + error.getCode()); }
		public void onPurchase(String itemId) { lines.add("purchase " + itemId); }
		public void onRefund(String itemId) { lines.add("refund " + itemId); }
	};

	private void await(String line) throws InterruptedException {
		for (int i = 0; i < 250 && !lines.contains(line); i++) Thread.sleep(20);
		assertTrue(line + " not in " + lines, lines.remove(line));
	}

	private void init(String groupId) throws InterruptedException {
		// Ends any session a previous init left, so "inited true" comes from this one.
		iap.deinit();
		iap.init(groupId, main, listener, 0);
		await("inited true");
	}

	@Test
	public void paysOnlyWhatIsPaidAndKeepsOwnedItems() throws Exception {
		init("g1");
		assertEquals(SamsungIAP.PurchaseResponseCode.OK, iap.purchase("scoin"));
		// Not paid yet: error 1, with no item id.
		await("error null 1");
		SamsungIapHelper.setPaid("scoin");
		assertEquals(SamsungIAP.PurchaseResponseCode.OK, iap.purchase("scoin"));
		await("purchase scoin");
		// Owned items are kept, so the inbox at the next init reports nothing new.
		init("g1");
		// scoin is already known, so a second init reports nothing.
		assertEquals("[]", lines.toString());
	}

	@Test
	public void initRestoresItemsFromTheInbox() throws Exception {
		SamsungIapHelper.setPaid("sgem");
		// Paid straight through the helper before init, leaving sgem in g2's inbox; the callback
		// is ignored.
		SamsungIapHelper.getInstance(main, 0).startPayment("g2", "sgem", false, (error, purchase) -> { });
		init("g2");
		await("purchase sgem");
		assertEquals("[]", lines.toString());
	}
}
