/*
 * Base class for payment fragments hosted by PrineViaMainActivity. It shows one reusable loading
 * dialog that blocks the user, and it sends each outcome back to that activity. onAttach stores
 * the host and onCreate reads the order and action code from the arguments, so both must run
 * before any loading or result method. Each result path (handleResult, handleError,
 * sendProcessing) first cancels the loading dialog and then hands a result or an error code to the
 * activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;

public class LoadingBaseFragment extends BaseFragment{
    protected PrineViaMainActivity activity;
    protected Order order;
    private LoadingDialog loadingDialog;
    protected int actionCode;
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity type makes this cast throw ClassCastException, and every
        // later call on activity relies on it.
        this.activity = (PrineViaMainActivity) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creator must supply an arguments bundle holding the order and action_code; a missing
        // action_code reads as 0.
        order = (Order)getArguments().getSerializable("order");
        actionCode = getArguments().getInt("action_code");
    }

    protected void showLoading() {
     showLoadingMessage(null);
    }
    
    protected void showLoadingMessage(String msg) {
        // The dialog is built once and then reused, so later calls only swap the message.
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(activity, "");
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissLoading();
                }
            });
        }
        // A null or empty msg, as showLoading passes, falls back to the localized loading string.
        if(TextUtils.isEmpty(msg)){
            msg = getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_loading"));
        }

        loadingDialog.setMessage(msg);
        // Calling again while the dialog is visible only updates its text.
        if(!loadingDialog.isShowing()){
          loadingDialog.show();
        }
    }
    
    protected void dismissLoading() {
        // Does nothing if the dialog was never created, so the result handlers can call it
        // unconditionally.
        if(loadingDialog != null){
            loadingDialog.cancel();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /** The order's status ends the payment through the activity. */
    @Override
    protected void handleResult(PaymentResult result) {
        dismissLoading();
        // Stamps the channel and the current operate id onto the result before the activity
        // finishes with it.
        result.setChannel(channel);
        result.setOperateId(LogCollector.getInstance().operateId);
        activity.finishWithSuccess(result);
    }

    @Override
    protected void handleError(PaymentErrorCode errorCode) {
        dismissLoading();
        activity.onPaymentError(this, errorCode);
    }

    @Override
    protected void sendProcessing() {
        dismissLoading();
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOrder(order);
        // preorderData must already be set, because its order id goes into the processing result.
        result.setCyOrderId(preorderData.getCyOrderId());
        activity.finishWithPaymentResult(result);
    }
}
