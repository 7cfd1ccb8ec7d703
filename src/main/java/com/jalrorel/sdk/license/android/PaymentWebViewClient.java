/*
 * WebViewClient that intercepts every navigation. URLs on the ecapserver.com host or its
 * subdomains are fetched directly, and the response either ends the pending billing flow or is
 * rendered as HTML. Other URLs are loaded in the view as usual. It returns true in every case, and
 * exceptions are only printed.
 */
package com.jalrorel.sdk.license.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

final class PaymentWebViewClient extends WebViewClient {
	private BillingManager host;

	PaymentWebViewClient(BillingManager billing) {
		host = billing;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			if (url != null && isPaymentServerUrl(url)) {
				byte[] response = SdkHelper.sendHttpRequest(url, "", (byte[])null);
				if (response == null) {
					host.lastError = "La conexi\u00f3n con el servidor fall\u00f3. Comprueba tu conexi\u00f3n a Internet.";
					BillingManager.cancelPending(host, false);
				} else {
					String s = SdkHelper.decodeUtf(response, false);
					// A response containing the completion marker ends the flow without showing
					// anything.
					if (s.contains("PAYMENT_COMPLETED")) {
						BillingManager.cancelPending(host, false);
					} else {
						view.loadData(s, "text/html", null);
					}
				}
			} else {
				view.loadUrl(url);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * The host is lowercased with Locale.ROOT before matching. "pay.ecapserver.com" matches, but
	 * "xecapserver.com" does not, because a subdomain needs the leading dot.
	 */
	private static boolean isPaymentServerUrl(String url) {
		String h;
		try {
			h = new URL(url).getHost();
		} catch (MalformedURLException e) {
			return false;
		}
		if (h == null) {
			return false;
		}
		h = h.toLowerCase(Locale.ROOT);
		return h.equals("ecapserver.com") || h.endsWith(".ecapserver.com");
	}
}
