/*
 * Stand-in for the Samsung IAP library's ErrorVo: a result code (0 = ok, 1 = cancelled) and text.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {
	private final int errorCode;
	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}

	public String dump() {
		return "ErrorCode: " + errorCode + "\nErrorString: " + errorString;
	}
}
