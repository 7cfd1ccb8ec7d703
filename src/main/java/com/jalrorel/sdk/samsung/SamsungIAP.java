/*
 * Wraps the store's IAP helper as a process-wide singleton. init checks its arguments, loads the
 * cached set of owned item ids from shared preferences and obtains the helper. It then reports the
 * outcome to the listener and, on success, requests the item inbox. purchase only starts a
 * payment; PaymentCallback later passes success to handlePurchase, which processes it on a new
 * thread, and failure to handleError. The owned-item set is shared with other classes in the
 * package, and code that touches it locks on the set itself.
 */
package com.jalrorel.sdk.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrorel.sdk.license.android.Base64Coder;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SamsungIAP {

	/**
	 * Result of purchase(): OK only means a payment was started, and the final outcome comes later
	 * through the listener.
	 */
	public static enum PurchaseResponseCode {
		OK,
		PRODUCT_NOT_SUPPORTED,
		NOT_INITED,
		GENERAL_ERROR; 
		public final boolean isSuccess() {
			return this == OK;
		}
	}

	public static final class Error {
		private int code;
		private String message;
		private Error(final ErrorVo errorVo) {
			// With no error object the code becomes 111 and the message null, so the listener
			// always gets an Error instance.
			code = errorVo == null ? 111 : errorVo.getErrorCode();
			message = errorVo == null ? null : errorVo.getErrorString();
		}
		public int getCode() {
			return code;
		}
		public String getMessage() {
			return message;
		}
		public boolean isUserCanceled() {
			return code == 1; // payment canceled
		}
	}

	/**
	 * Callbacks the app passes to init; onInited is called from inside init and tells whether a
	 * helper was obtained.
	 */
	public interface StateListener {
		void onInited(final boolean success);
		void onError(final String itemId, final Error error);
		void onPurchase(final String itemId);
		void onRefund(final String itemId);
	}

	//-------- implementation ---------

	private static final String prefsKey = new String(new byte[] {
		0x30, 0x53, 0x41, 0x4D, 0x53, 0x5F, 0x4C, 0x45,
		0x54, 0x53, 0x46, 0x49, 0x52, 0x45, 0x49, 0x54,
		0x55, 0x50
	});

	private String groupId = null;
	private Activity activity = null;

	StateListener stateListener = null;

	/**
	 * Locked on by saveOwnedItems and loadOwnedItems; other code in the package that changes it
	 * should lock on it too.
	 */
	final Set<String> ownedItems = new HashSet<String>();

	private boolean inited = false;

	/**
	 * Null before init and after deinit; init refuses to run while it is set, and handlers use it
	 * to drop late results.
	 */
	SamsungIapHelper helper = null;

	private int debugLevel = 0;

	//-----


	private static volatile SamsungIAP instance = null;

	/**
	 * Synchronized so two first callers cannot create two instances.
	 */
	public static synchronized SamsungIAP getInstance() {
		if (instance == null) instance = new SamsungIAP();
		return instance;
	}

	private SamsungIAP() { }

//---------------------------------------------------------------------------------

	public synchronized void init(final String groupId, final Activity activity,
		final StateListener stateListener, final int debugLevel) {
		// A second init throws until deinit clears helper.
		if (helper != null) throw new IllegalStateException("S_A_P inited");
		if (groupId == null) throw new NullPointerException("S_A_P null gID");
		if (activity == null) throw new NullPointerException("S_A_P null cntxt");
		if (stateListener == null) throw new NullPointerException("S_A_P null lst");
		this.groupId = groupId;
		this.activity = activity;
		this.stateListener = stateListener;
		this.debugLevel = debugLevel;
		// Must come after activity is set, because loading reads that activity's shared
		// preferences.
		loadOwnedItems();
		helper = SamsungIapHelper.getInstance(activity, debugLevel);
		// Without a helper, inited stays false so purchase returns NOT_INITED, no inbox request is
		// made, and a later init may try again.
		if (helper == null) {
			inited = false;
			stateListener.onInited(false);
			return;
		}
		inited = true;
		stateListener.onInited(true);
		requestInbox();
	}

	public synchronized void deinit() {
		if (helper == null) return;
		try {
			helper.dispose();
			// Cleared only if dispose returns normally; if it throws, helper stays set and init
			// keeps refusing.
			helper = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//---------

	public synchronized PurchaseResponseCode purchase(final String itemId) {
		// Stays GENERAL_ERROR if startPayment throws.
		PurchaseResponseCode code = PurchaseResponseCode.GENERAL_ERROR;
		if (!inited || helper == null) return PurchaseResponseCode.NOT_INITED;
		if (itemId == null || itemId.length() == 0) return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		try {
			// The outcome arrives through paymentListener, not through this return value.
			helper.startPayment(groupId, itemId, true, paymentListener);
			code = PurchaseResponseCode.OK;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return code;
	}

	//---------

	final boolean isDebugEnabled() {
		// Any nonzero level passed to init turns on logging.
		return debugLevel != 0;
	}

	//----------------------------------------------------------------------------

	private final OnPaymentListener paymentListener = new PaymentCallback(this);

	//----------------------------------------------------------------------------

	private final OnGetInboxListener inboxListener = new InboxCallback(this);

	private final void requestInbox() {
		if (!inited) return;
		try {
			final Date curDate = new Date();
			final String curD = new SimpleDateFormat("yyyyMMdd",
				Locale.US).format(curDate);
			// Requests items 1 through Integer.MAX_VALUE, dated from the fixed start date to
			// today. Today is formatted as yyyyMMdd with Locale.US, so the digits do not depend on
			// the device locale.
			helper.getItemInboxList(groupId, 1, Integer.MAX_VALUE,
				"20130101", curD, inboxListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

//---------------------------------------------------------------------------------

	final void saveOwnedItems() {
		// Stored format is an int count, then each id written by writeUTF, all Base64-encoded
		// under the preferences file's own name. For example, ids "a" and "bc" give 4 + 3 + 4 = 11
		// bytes before encoding.
		synchronized (ownedItems) {
			try {
				final ByteArrayOutputStream bo = new ByteArrayOutputStream();
				final DataOutputStream ds = new DataOutputStream(bo);
				final int s = ownedItems.size();
				ds.writeInt(s);
				for (final String item : ownedItems) {
					ds.writeUTF(item);
				}
				final char[] bytes = Base64Coder.encode(bo.toByteArray());
				final String encodedData = new String(bytes);

				final SharedPreferences.Editor sp = activity.getSharedPreferences(prefsKey, Context.MODE_PRIVATE).edit();
				sp.putString(prefsKey, encodedData);
				// commit writes before returning; errors are only logged.
				sp.commit();
			} catch (final Exception ex) {
				if (isDebugEnabled()) System.out.println("S_A_P ssp err");
				ex.printStackTrace();
			}
		}
	}

	private final void loadOwnedItems() {
		synchronized (ownedItems) {
			try {
				// Cleared first, so a missing record leaves the set empty. A record that fails
				// partway keeps the ids read before the failure.
				ownedItems.clear();
				final String encodedItems = activity.getSharedPreferences(prefsKey,
					Context.MODE_PRIVATE).getString(prefsKey, null);
				if (encodedItems == null) return;
				final byte[] bytes = Base64Coder.decode(encodedItems);
				if (bytes == null || bytes.length <= 0) return;
				final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				final DataInputStream ds = new DataInputStream(bis);
				final int s = ds.readInt();
				for (int i = 0; i < s; i++) {
					ownedItems.add(ds.readUTF());
				}
			} catch (final Exception ex) {
				if (isDebugEnabled()) System.out.println("S_A_P lpp err");
			}
		}
	}

//---------------------------------------------------------------------------------

	final void handlePurchase(final PurchaseVo purchase) {
		// Results arriving after deinit are dropped.
		if (helper == null) return;
		if (isDebugEnabled()) System.out.println("S_A_P pP: " + purchase);
		// Processing runs on a new thread so the payment callback returns at once; yield gives
		// that thread a chance to start.
		new PurchaseProcessingThread(this, purchase).start();
		Thread.yield();
	}

	final void handleError(final ErrorVo error, final PurchaseVo purchase) {
		try {
			final String itemId = purchase != null ? purchase.getItemId() : null;
			final Error err = new Error(error);
			// Listener exceptions are caught here and do not reach the helper's callback.
			stateListener.onError(itemId, err);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

//---------------------------------------------------------------------------------

	final void logError(final String prefix, final ErrorVo error, final PurchaseVo purchaseVo) {
		// Logs whichever objects are present; if a dump throws, what was gathered so far is still
		// logged.
		String s = "";
		try {
			if (error != null) s += error.dump() + "\n\n";
			if (purchaseVo != null) s += purchaseVo.dump();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		Log.e("S_A_P", prefix + ": " + s);
	}

}
