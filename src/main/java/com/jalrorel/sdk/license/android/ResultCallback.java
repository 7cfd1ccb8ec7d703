package com.jalrorel.sdk.license.android;

import com.samsung.zirconia.LicenseCheckListener;

/**
 * A licensing back-end's answer to the licence check. A valid licence marks the store, keeps the
 * pass for later launches and ends the check done; any other answer is kept as the error.
 */
final class ResultCallback implements LicenseCheckListener {
	@Override
	public void licenseCheckedAsValid() {
		onResult(Boolean.TRUE);
	}

	@Override
	public void licenseCheckedAsInvalid() {
		onResult(Boolean.FALSE);
	}

	/** TRUE for a valid licence; anything else is what stood in its way. */
	void onResult(final Object answer) {
		if (Boolean.TRUE.equals(answer)) {
			// The entry is stored under httpHeaderVal with httpHeaderKey as its value.
			LicenseCheckTask.store.put(new String(LicenseCheckTask.httpHeaderVal),
					new String(LicenseCheckTask.httpHeaderKey));
			LicenseCheckTask.writeStoredFlag();
			// The state is set last, so a thread that sees STATE_DONE finds the mark already
			// stored.
			LicenseCheckTask.state = LicenseCheckTask.STATE_DONE;
		} else {
			// Concatenating with "" turns a null answer into the text "null".
			LicenseCheckTask.lastError = "" + answer;
			LicenseCheckTask.state = LicenseCheckTask.STATE_ERROR;
		}
	}
}
