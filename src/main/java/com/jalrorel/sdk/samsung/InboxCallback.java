package com.jalrorel.sdk.samsung;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InBoxVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Reconciles the owned items with the inbox: an item new in the inbox is reported purchased, an
 * owned item missing from it refunded.
 */
class InboxCallback implements OnGetInboxListener {
	final SamsungIAP iap;
	InboxCallback(final SamsungIAP iap) {
		this.iap = iap;
	}
	@Override
	public void onGetItemInbox(final ErrorVo error, final ArrayList<InBoxVo> inbox) {
		// Once the helper is gone, a late inbox is ignored.
		if (iap.helper == null) return;
		if (iap.isDebugEnabled()) iap.logError("OGIL.oGII()", error, null);
		// A null error also counts as a failure, like a non-zero code or a missing inbox.
		if (error == null || error.getErrorCode() != 0 || inbox == null) {
			iap.handleError(error, null);
			return;
		}
		// The set drops duplicate and null item ids.
		final Set<String> items = new HashSet<String>();
		for (final InBoxVo item : inbox) {
			if (item != null && item.getItemId() != null) items.add(item.getItemId());
		}
		synchronized (iap.ownedItems) {
			boolean changed = false;
			try {
				for (final String item : items) {
					// add is false for an item already owned, so only new items are reported.
					if (iap.ownedItems.add(item)) {
						changed = true;
						iap.stateListener.onPurchase(item);
					}
				}
				// Uses Iterator.remove because the set changes during the walk.
				for (final Iterator<String> it = iap.ownedItems.iterator(); it.hasNext();) {
					final String item = it.next();
					if (!items.contains(item)) {
						it.remove();
						changed = true;
						iap.stateListener.onRefund(item);
					}
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			} finally {
				// Saves only when something changed.
				if (changed) iap.saveOwnedItems();
			}
		}
	}
}
