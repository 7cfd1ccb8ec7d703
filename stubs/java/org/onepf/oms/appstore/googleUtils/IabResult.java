// Stand-in for OpenIAB's IabResult: a store response code (0 = OK) and its message.
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
	private final int response;
	private final String message;

	/**
	 * A null message stays null here, where OpenIAB's IabResult writes in a text for the response
	 * code.
	 */
	public IabResult(final int response, final String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public int getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "IabResult: " + response + " (" + message + ")";
	}
}
