/*
 * Stand-in for the Samsung IAP library's SamsungIapHelper (the client of the Samsung IAP app, not
 * in the tree). Nothing is paid for unless a test's own setPaid call sets an item paid: a payment
 * for any other item answers error 1 (cancelled). A paid item goes into its group's inbox, which
 * the inbox request lists. Answers come straight back to the listener; the mode is not used.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InBoxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class SamsungIapHelper {
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> inbox = new LinkedHashSet<String>(); // "group/item"

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper();
	}

	public static void setPaid(String itemId) {
		synchronized (inbox) {
			paid.add(itemId);
		}
	}

	public void startPayment(String groupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
		final boolean ok;
		synchronized (inbox) {
			ok = paid.contains(itemId);
			if (ok) inbox.add(groupId + "/" + itemId);
		}
		if (ok) listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(itemId));
		else listener.onPayment(new ErrorVo(1, "Payment canceled"), null);
	}

	public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate, OnGetInboxListener listener) {
		ArrayList<InBoxVo> items = new ArrayList<InBoxVo>();
		synchronized (inbox) {
			for (String entry : inbox) {
				if (entry.startsWith(groupId + "/")) items.add(new InBoxVo(entry.substring(groupId.length() + 1)));
			}
		}
		listener.onGetItemInbox(new ErrorVo(0, ""), items);
	}

	public void dispose() {
	}
}
