// Stand-in for the Fortumo SDK's mp.PaymentResponse: the request and its billing status.
package mp;

public class PaymentResponse {
	private final PaymentRequest request;
	private final int billingStatus;

	PaymentResponse(PaymentRequest request, int billingStatus) {
		this.request = request;
		this.billingStatus = billingStatus;
	}

	public PaymentRequest getRequest() {
		return request;
	}

	public int getBillingStatus() {
		return billingStatus;
	}
}
