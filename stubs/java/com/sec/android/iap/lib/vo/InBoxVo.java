/*
 * Stand-in for the Samsung IAP library's InBoxVo: one bought item in the inbox.
 */
package com.sec.android.iap.lib.vo;

public class InBoxVo {
	private final String itemId;

	public InBoxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
