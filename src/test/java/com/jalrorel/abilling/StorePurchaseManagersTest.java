package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.game.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Bazaar and Google Play purchases on the running activity, with the store's billing service
 * stand-in bound; the test plays the engine's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseManagersTest implements IPurchaseEventListener {
	/**
	 * Events come from billing callbacks that the main looper delivers. A blocking queue lets
	 * next() wait for each event without racing them.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private Activity activity;
	private InAppBillingService store;
	private String key;

	/**
	 * Only type, item, state and signature are recorded. The Google Play case expects the
	 * developer payload to arrive in the signature position.
	 */
	public void handlePurchaseEvent(int type, String item, int count, int state, Object payloadData, String signature) {
		events.add(type + " " + item + " " + state + " " + signature);
	}

	public void handleSkuDetails(int type, String skuDetails) {
		events.add(type + " " + skuDetails);
	}

	/**
	 * Gives null after ten seconds without an event, so a missing callback fails the comparison
	 * instead of hanging the test.
	 */
	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	/** The store app is installed; it signs purchases with the developer's private key. */
	private void installStore() throws Exception {
		// The activity is built first because the billing service is constructed around it.
		activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		KeyPair developer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// NO_WRAP keeps the encoded public key on a single line.
		key = Base64.encodeToString(developer.getPublic().getEncoded(), Base64.NO_WRAP);
		store = new InAppBillingService(activity, developer.getPrivate());
		// From here on, binding to this component name hands back this service object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("store", "billing"), store);
	}

	/** Starts the manager and returns the SKU details it reports. */
	private String start(IPurchaseManager manager, String params) throws Exception {
		assertTrue(manager.start(this, key, params));
		// The manager's bind completes only when the main looper runs. Idling it delivers the
		// connection and then the SKU details.
		shadowOf(Looper.getMainLooper()).idle();
		return next();
	}

	/** Buys the item: the store's purchase screen closes and its answer comes back to the activity. */
	private String buy(IPurchaseManager manager, String sku, String payload) throws Exception {
		assertTrue(manager.addPurchase(sku, 1, payload));
		ShadowActivity screen = shadowOf(activity);
		// Returns the intent the store started as the activity result, under the request code of
		// the manager's IntentSender.
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, screen.getNextStartedActivity());
		return next();
	}

	@Test
	public void bazaar() throws Exception {
		installStore();
		BazaarPurchaseManager manager = new BazaarPurchaseManager();
		// An empty key makes start answer false.
		assertFalse(manager.start(this, "", "PRDCTS--BEGINgold=0;PRDCTS--END"));
		String details = start(manager, "GID--BEGIN7GID--ENDPRDCTS--BEGINgold=0;silver=1;PRDCTS--END");
		assertTrue(details, details.contains("gold__FDLM2014__$9.99__FDLM2014__gold__FDLM2014__Sandbox item gold__RECDLM2014__")
				&& details.contains("silver__FDLM2014__$1.99__FDLM2014__"));
		// An unpaid item gives state 2. After setPaid the same purchase gives state 1.
		assertEquals("7 gold 2 null", buy(manager, "gold", null));
		store.setPaid("gold");
		assertEquals("7 gold 1 null", buy(manager, "gold", null));
		// The app holds another key than the one the store signs with: a paid purchase fails verification.
		store.setPaid("silver");
		// The new key is read only by the next start, which is why the manager is started again.
		key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		start(manager, "PRDCTS--BEGINsilver=1;PRDCTS--END");
		// A paid purchase whose signature fails against the current key gives state 5.
		assertEquals("7 silver 5 null", buy(manager, "silver", null));
		manager.stop();
	}

	@Test
	public void googlePlay() throws Exception {
		// This is an array so the handler lambda can switch the status code between the two
		// purchases.
		final int[] answer = {200};
		// StringBuffer, because the handler appends on the server's own thread.
		final StringBuffer verified = new StringBuffer();
		// Port 0 takes any free port. The real port is read back through getAddress for the verify
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			verified.append(new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends headers only, with no response body.
			exchange.sendResponseHeaders(answer[0], -1);
			exchange.close();
		});
		server.start();
		installStore();
		store.setPaid("gold");
		GooglePlayPurchaseManager manager = new GooglePlayPurchaseManager();
		// Only gold is listed, so the single SKU entry comes back with type 4.
		assertEquals("4 gold__FDLM2014__$9.99__FDLM2014__gold__FDLM2014__Sandbox item gold__RECDLM2014__", start(manager, "GID--BEGIN7GID--ENDPRDCTS--BEGINgold=1;PRDCTS--ENDVRFYURL--BEGINhttp://"
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/VRFYURL--END"));
		assertEquals("4 gold 1 pay1", buy(manager, "gold", "pay1"));
		// The verify request body starts with gid=7, taken from the GID parameter, and carries the
		// developer payload.
		assertTrue(verified.toString(), verified.toString().startsWith("gid=7&data=") && verified.toString().contains("pay1"));
		// The consumable is bought again, and the verify server refuses it.
		answer[0] = 403;
		assertEquals("4 gold 5 null", buy(manager, "gold", "pay2"));
		manager.stop();
		server.stop(0);
	}
}
