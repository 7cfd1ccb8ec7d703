package com.jalrorel.sdk.license.android;

import android.webkit.WebViewClient;

/** A BrowserView's client: as a WebViewClient does, it keeps the pages opened in that view. */
final class BrowserClient extends WebViewClient {
	/**
	 * The dialog is not kept; nothing beyond WebViewClient's behaviour is added.
	 */
	BrowserClient(final BrowserDialog dialog) {
	}
}
