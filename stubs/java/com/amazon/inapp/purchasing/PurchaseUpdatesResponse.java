/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the answer
 * to a purchase updates request, in one page. The sandbox revokes nothing.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL }

	private final String userId;
	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(String userId, Set<Receipt> receipts, Offset offset) {
		this.userId = userId;
		this.receipts = receipts;
		this.offset = offset;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return Collections.emptySet();
	}

	public Offset getOffset() {
		return offset;
	}

	/**
	 * Always false here; the SDK may answer in several pages.
	 */
	public boolean isMore() {
		return false;
	}
}
