// Stand-in for the Fortumo SDK's mp.PaymentResponse: handed to the payment callbacks, which read
// nothing from it.
package mp;

public class PaymentResponse {
}
