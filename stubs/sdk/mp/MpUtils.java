// Stand-in for the Fortumo SDK's mp.MpUtils: turns on the status broadcast of PaymentActivity.
package mp;

import android.content.Context;

public class MpUtils {
	static String broadcastPermission;

	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}
}
