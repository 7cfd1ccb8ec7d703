/*
 * Stand-in for the Samsung IAP library's inbox listener: the items bought in a group.
 */
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InBoxVo;

import java.util.ArrayList;

public interface OnGetInboxListener {
	void onGetItemInbox(ErrorVo error, ArrayList<InBoxVo> inbox);
}
