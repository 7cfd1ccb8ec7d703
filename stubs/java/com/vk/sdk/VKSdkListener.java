/*
 * Stand-in for the VK Android SDK's VKSdkListener (not in the tree): how VKSdk reports logins.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
	void onCaptchaError(VKError captchaError);

	void onTokenExpired(VKAccessToken expiredToken);

	void onAccessDenied(VKError authorizationError);

	void onReceiveNewToken(VKAccessToken newToken);

	void onAcceptUserToken(VKAccessToken token);

	void onRenewAccessToken(VKAccessToken token);
}
