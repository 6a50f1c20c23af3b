// Stand-in for the Fortumo SDK's mp.PaymentActivity. A billing stand-in: a payment is cancelled
// unless a test first sets another outcome with setNextBillingStatus. The callback arrives on the
// main thread; with the broadcast enabled, the status is also broadcast as the SDK does.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity {
	public static final int BILLING_NOT_SENT = 0;
	public static final int BILLING_PENDING = 1;
	public static final int BILLING_BILLED = 2;
	public static final int BILLING_FAILED = 3;
	public static final int BILLING_CANCELED = -1;

	private static int nextBillingStatus = BILLING_CANCELED;

	/** For tests: the outcome of the next payment. */
	public static void setNextBillingStatus(int status) {
		nextBillingStatus = status;
	}

	/**
	 * Unlike the Fortumo SDK, which shows its own payment screen and bills the user, this stub
	 * shows no screen and bills nothing: the outcome is only the preset status, and the callback
	 * comes from a post to the main looper.
	 */
	protected void makePayment(final PaymentRequest request) {
		final int status = nextBillingStatus;
		nextBillingStatus = BILLING_CANCELED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PaymentResponse response = new PaymentResponse();
				if (status != BILLING_CANCELED && MpUtils.broadcastPermission != null) {
					Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
					intent.setPackage(getPackageName());
					intent.putExtra("billing_status", status);
					intent.putExtra("service_id", request.getServiceId());
					intent.putExtra("product_name", request.getProductName());
					sendBroadcast(intent, MpUtils.broadcastPermission);
				}
				if (status == BILLING_BILLED) {
					onPaymentSuccess(response);
				} else if (status == BILLING_PENDING) {
					onPaymentPending(response);
				} else if (status == BILLING_CANCELED) {
					onPaymentCanceled(response);
				} else {
					onPaymentFailed(response);
				}
			}
		});
	}

	protected void onPaymentCanceled(PaymentResponse response) {
	}

	protected void onPaymentFailed(PaymentResponse response) {
	}

	protected void onPaymentPending(PaymentResponse response) {
	}

	protected void onPaymentSuccess(PaymentResponse response) {
	}
}
