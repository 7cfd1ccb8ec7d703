/*
 * Stand-in for the Fortumo SDK's PaymentResponse: the outcome of one payment.
 */
package mp;

public class PaymentResponse {
	final String productName;
	final int billingStatus;

	PaymentResponse(String productName, int billingStatus) {
		this.productName = productName;
		this.billingStatus = billingStatus;
	}

	@Override
	public String toString() {
		return "PaymentResponse[" + productName + ", status " + billingStatus + "]";
	}
}
