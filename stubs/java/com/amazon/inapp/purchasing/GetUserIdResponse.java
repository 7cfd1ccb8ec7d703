/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK (a billing service, not in the tree): the answer
 * to a user id request.
 */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL }

	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return GetUserIdRequestStatus.SUCCESSFUL;
	}

	public String getUserId() {
		return userId;
	}
}
