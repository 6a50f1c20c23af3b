// Stand-in for the Easy2Pay SDK's listener (the real SDK can't be had here).
package com.android.easy2pay;

public interface Easy2PayListener {
	void onPurchaseResult(String productId, String userId, String transId, String signature, int resultCode,
			String resultMsg);

	void onEvent(String productId, String userId, String transId, int code, String msg);

	void onError(String productId, String userId, String transId, int errorCode, String msg);
}
