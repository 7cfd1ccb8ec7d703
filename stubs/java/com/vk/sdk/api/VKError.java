/*
 * Stand-in for the VK Android SDK's VKError (not in the tree): errorMessage is the service's
 * answer to a request it refused, errorReason a failure found before asking it.
 */
package com.vk.sdk.api;

public class VKError {
	public final int errorCode;
	public final String errorMessage;
	public final String errorReason;

	public VKError(int errorCode, String errorMessage, String errorReason) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorReason = errorReason;
	}
}
