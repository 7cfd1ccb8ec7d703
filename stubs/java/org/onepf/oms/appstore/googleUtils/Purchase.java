// Stand-in for OpenIAB's Purchase: an owned item, the developer payload sent with its purchase
// and its token.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(final String sku, final String developerPayload, final String token) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase " + sku + " " + token;
	}
}
