package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.fortumo.FortumoA;
import com.jalrorel.sdk.fortumo.FortumoBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import mp.MpUtils;

@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseManagerTest {

	/** Plays the engine's listener: one line per callback. */
	static class Events implements IPurchaseEventListener {
		/**
		 * A Vector, because callbacks may come from other threads than the waiting test.
		 */
		final Vector<String> lines = new Vector<String>();

		public void handlePurchaseEvent(int type, String item, int count, int state, Object payload, String signature) {
			lines.add(type + " " + item + " " + count + " " + state);
		}

		public void handleSkuDetails(int type, String details) {
			lines.add(type + " " + details);
		}

		void await(String line) throws InterruptedException {
			// Waits at most about five seconds.
			for (int i = 0; i < 250 && !lines.contains(line); i++) Thread.sleep(20);
			// Removed once matched, so a repeated line must arrive again, and the last check sees
			// only lines nobody awaited.
			assertTrue(line + " not in " + lines, lines.remove(line));
		}
	}

	/** Opens the payment screen FortumoBase asked for; it runs the payment and closes. */
	private static void pay(Activity main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FortumoA.class.getName(), intent.getComponent().getClassName());
		// The payment screen has finished by the end of create and start.
		assertTrue(Robolectric.buildActivity(FortumoA.class, intent).create().start().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchasesReachTheListenerAlsoAfterARestart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// Paid before start, so the start restores fkey.
		MpUtils.setPaid("fkey");
		Events events = new Events();
		FortumoPurchaseManager manager = new FortumoPurchaseManager();
		// Products sit between the begin and end markers, separated by ';', each as
		// name=service=flag.
		assertTrue(manager.start(events, null, "PRDCTS--BEGINfgem=s1=1;fkey=s2=0;PRDCTS--END"));
		// The fetched prices are listed, and the paid non-consumable is restored.
		events.await("8 fgem__FDLM2014__$5.99__FDLM2014____FDLM2014____RECDLM2014__fkey__FDLM2014__$9.99__FDLM2014____FDLM2014____RECDLM2014__");
		events.await("8 fkey 1 1");
		// The payment screen opens from the application's context too, in a task of its own.
		assertEquals(FortumoBase.PurchaseResponseCode.OK, FortumoBase.purchase(0, null, main.getApplicationContext()));
		// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(main).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		assertTrue(manager.addPurchase("fgem", 1, null));
		pay(main);
		// Unpaid gives state 2; after setPaid the same purchase gives state 1.
		events.await("8 fgem 1 2");
		MpUtils.setPaid("fgem");
		assertTrue(manager.addPurchase("fgem", 1, null));
		pay(main);
		events.await("8 fgem 1 1");

		// The status arrives after the manager stopped; the next start hands it on from the queue.
		assertTrue(manager.addPurchase("fgem", 1, null));
		manager.stop();
		pay(main);
		Events next = new Events();
		assertTrue(new FortumoPurchaseManager().start(next, null, "PRDCTS--BEGINfgem=s1=1;PRDCTS--END"));
		next.await("8 fgem 1 1");
		// The stopped manager's listener got nothing more.
		assertEquals("[]", events.lines.toString());
	}
}
