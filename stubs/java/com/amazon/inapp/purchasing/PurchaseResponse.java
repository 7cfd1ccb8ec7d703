/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the answer
 * to a purchase request.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId, userId;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}
}
