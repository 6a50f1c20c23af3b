/*
 * Logs Fortumo payment status broadcasts for debugging: each extra of the payment, then the name
 * that matches its billing_status. It keeps no state and sets no result, and neither file's
 * activity reads anything from it.
 */
package com.prinevia.paysdk.channel.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prinevia.paysdk.utils.DebugUtils;

public class PaymentStatusReceiver extends BroadcastReceiver {

    private static String logTag = "PaymentStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugUtils.v(logTag, "onReceive");

        Bundle bun = intent.getExtras();
        DebugUtils.d(logTag, "- credit_amount:   " + bun.getString("credit_amount"));
        DebugUtils.d(logTag, "- credit_name:     " + bun.getString("credit_name"));
        DebugUtils.d(logTag, "- message_id:      " + bun.getString("message_id"));
        DebugUtils.d(logTag, "- payment_code:    " + bun.getString("payment_code"));
        DebugUtils.d(logTag, "- price_amount:    " + bun.getString("price_amount"));
        DebugUtils.d(logTag, "- price_currency:  " + bun.getString("price_currency"));
        DebugUtils.d(logTag, "- product_name:    " + bun.getString("product_name"));
        DebugUtils.d(logTag, "- service_id:      " + bun.getString("service_id"));
        DebugUtils.d(logTag, "- user_id:         " + bun.getString("user_id"));

        // getInt returns 0 when billing_status is absent, which logs NOT_SENT; any value outside 0
        // to 3 logs nothing.
        int messageStatus = bun.getInt("billing_status");

        if (messageStatus == 2) {
            DebugUtils.v(logTag, "MESSAGE_STATUS_BILLED");
        } else if (messageStatus == 3) {
            DebugUtils.v(logTag, "MESSAGE_STATUS_FAILED");
        } else if (messageStatus == 0) {
            DebugUtils.v(logTag, "MESSAGE_STATUS_NOT_SENT");
        } else if (messageStatus == 1) {
            DebugUtils.v(logTag, "MESSAGE_STATUS_PENDING");
        }
    }
}
