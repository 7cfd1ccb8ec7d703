/*
 * Stand-in for the VK Android SDK's VKCaptchaDialog (not in the tree). The stand-in never asks for
 * a captcha; the dialog just shows the error over the top activity.
 */
package com.vk.sdk;

import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
	private final VKError error;

	public VKCaptchaDialog(VKError captchaError) {
		error = captchaError;
	}

	public void show() {
		if (VKUIHelper.getTopActivity() != null)
			new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(error.errorMessage).show();
	}
}
