/*
 * Shows loading as soon as the fragment is created and calls checkPaymentResult(false) for the
 * order's status.
 */
package com.prinevia.sdk;

import android.os.Bundle;

/** Pays from the wallet balance: the trace charged it; the order's status gives the result. */
public class WalletPaymentFragment extends LoadingBaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLoading();
		checkPaymentResult(false);
	}
}
