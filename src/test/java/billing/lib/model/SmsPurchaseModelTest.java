package billing.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.jalrorel.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import mp.lib.PurchaseInfoRequest;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseModelTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own activity and model.
	 */
	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	private final AtomicInteger updates = new AtomicInteger();
	private final SmsPurchaseModel model = new SmsPurchaseModel();

	/** Starts a purchase whose SMS is "BUY" to 1234, and waits until it is sent. */
	private PurchaseInfo buy(String service, String billing, String receipt) throws InterruptedException {
		PurchaseInfo purchase = new PurchaseInfo(service, "p1", 0, null, "1234", "BUY", billing, null, receipt, null);
		model.startPurchase(purchase, new HashMap<String, String>());
		// The SMS is sent on model.worker; joining makes it visible to the asserts.
		model.worker.join();
		return purchase;
	}

	/** An SMS from 12345 arrives; the text is UCS-2 in an SMS-DELIVER PDU. */
	private void receive(String text) {
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] {0, 4, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length}, 0, 17);
		pdu.write(body, 0, body.length);
		main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}));
		// Idling the main looper delivers the broadcast before the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsPurchaseIsBilledAndGetsItsReceipt() throws Exception {
		// The stored credentials "u42" are appended to the SMS text, as the next assert checks.
		main.getSharedPreferences("mp.analytics", 0).edit().putString("credentials", "u42").commit();
		model.init(main, updates::incrementAndGet);
		PurchaseInfo billed = buy("s1", "PAID1", "RCPT1");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1234 BUY u42", sms.getDestinationAddress() + " " + sms.getText());
		// Status is 1 once sent, 2 once an SMS holds the billing text, and 3 once one holds the
		// receipt text.
		assertEquals(1, billed.getStatus());
		receive("Thanks, PAID1");
		assertEquals(2, billed.getStatus());
		assertEquals(1, updates.get());

		PurchaseInfo received = buy("s2", "PAID2", "RCPT2");
		receive("RCPT2: your receipt");
		assertEquals(3, received.getStatus());
		assertEquals(2, updates.get());
		// A receipted purchase is recorded under "service/product".
		assertTrue(main.getSharedPreferences("purchase_records", 0).getBoolean("s2/p1", false));
		assertTrue(ShadowLog.getLogsForTag("mp.Analytics").toString().contains("purchase report"));
	}

	@Test
	public void serverInfoUpdatesAPurchase() throws Exception {
		model.init(main, updates::incrementAndGet);
		assertEquals(1, buy("s3", "PAID3", "RCPT3").getStatus());
		assertEquals(0, updates.get());
		// Marking s4 paid on the server side takes it to status 2 with no SMS, and that counts as
		// an update.
		PurchaseInfoRequest.setPaid("s4");
		assertEquals(2, buy("s4", "PAID4", "RCPT4").getStatus());
		assertEquals(1, updates.get());
	}
}
