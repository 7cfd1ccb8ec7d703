/*
 * Stand-in for the Fortumo SDK's PaymentRequest and its builder: what one payment asks for.
 */
package mp;

public class PaymentRequest {
	String serviceId, secret, productName, displayString;
	int type;

	public static class PaymentRequestBuilder {
		private final PaymentRequest request = new PaymentRequest();

		public void setService(String serviceId, String inAppSecret) {
			request.serviceId = serviceId;
			request.secret = inAppSecret;
		}

		public void setProductName(String productName) {
			request.productName = productName;
		}

		public void setDisplayString(String displayString) {
			request.displayString = displayString;
		}

		public void setType(int type) {
			request.type = type;
		}

		public PaymentRequest build() {
			return request;
		}
	}
}
