/*
 * Translates the server's numeric order status into PaymentState values. It uses one static table
 * filled once when the class loads and shared by every caller.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.PaymentState;

import java.util.HashMap;
import java.util.Map;

/** The server's order status codes. A code not listed means the order is not paid yet. */
public class PaymentStateMap {

	/**
	 * get returns null for any code not put below, for example 0 or 7. Only 1 to 6 map to states.
	 */
	public static final Map<Integer, PaymentState> stateMap = new HashMap<Integer, PaymentState>();

	static {
		stateMap.put(1, PaymentState.STATUS_PROCESSING);
		stateMap.put(2, PaymentState.STATUS_FULL);
		stateMap.put(3, PaymentState.STATUS_PART);
		stateMap.put(4, PaymentState.STATUS_EXCESS);
		stateMap.put(5, PaymentState.STATUS_REFUND);
		stateMap.put(6, PaymentState.STATUS_CHARGE_BACK);
	}
}
