/*
 * Submits card payments and routes their outcome to flowListener as a state number plus an Intent.
 * submitPayment keeps the request and runs the pay task; a paid reply or a network error goes to
 * checkPaymentResult, while an unpaid reply just shows its message. handleResult then picks the
 * outcome: a remembered card is verified first, a reply without a user id asks for binding, a
 * different user on a bind-card channel is reported pending, and anything else logs stats and
 * reports success. handleError turns an error into a processing result when the last reply was
 * already paid.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;

public class CreditCardPaymentFragment extends BackKeyHandler {

    /**
     * Back is never consumed here; CreditCardFormFragment overrides this.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Sends state 7 with the result under "result"; nothing happens without a listener.
     */
    protected void sendSuccess(PaymentResult result) {
        Intent intentFinish = new Intent();
        intentFinish.putExtra("result", result);
        if (flowListener != null) {
            flowListener.onFlowResult(7, intentFinish);
        }
    }

    /**
     * Sends state 9 with the error code under "ec".
     */
    protected void sendError(PaymentErrorCode errorCode) {
        if (flowListener != null) {
            Intent intentError = new Intent();
            intentError.putExtra("ec", errorCode);
            flowListener.onFlowResult(9, intentError);
        }
    }

    /**
     * Sends state 5 with the card string and result under the same keys BindCardFragment reads
     * from its arguments.
     */
    protected void sendNeedBind(String cardInfo, PaymentResult result) {
        Intent intentBindCard = new Intent();
        intentBindCard.putExtra("card_info", cardInfo);
        intentBindCard.putExtra("result", result);
        if (flowListener != null) {
            flowListener.onFlowResult(5,
                    intentBindCard);
        }
    }

    /**
     * Sends state 6 with result, card string and "finish" set to true.
     */
    protected void sendFinish(PaymentResult result, String cardInfo) {
        if (flowListener != null) {
            Intent intentFinish = new Intent();
            intentFinish.putExtra("result", result);
            intentFinish.putExtra("card_info", cardInfo);
            intentFinish.putExtra("finish", true);
            flowListener.onFlowResult(6, intentFinish);
        }
    }

    /**
     * Sends state 0 with the result.
     */
    protected void sendPending(PaymentResult result) {
        Intent intentWaiting = new Intent();
        intentWaiting.putExtra("result", result);
        if (flowListener != null) {
            flowListener.onFlowResult(0, intentWaiting);
        }
    }

    /**
     * Shared with subclass stats: submitCount is logged as "rt" and paymentSubmitted as "st".
     */
    protected int submitCount = 0;
    protected boolean paymentSubmitted = false;

    /**
     * Copied from the request's remember flag on each successful reply; decides whether
     * handleResult verifies the card.
     */
    private boolean cardSaved = false;
    /**
     * Holds the last submitted request so verification and binding can reuse its encrypted card
     * string.
     */
    private BrainTreePayRequest pendingRequest;

    protected void submitPayment(BrainTreePayRequest request) {
        // Stored before the task starts, so every later callback reads this request.
        pendingRequest = request;
        new BrainTreePayTask(context) {

            @Override
            protected void onStart() {
                super.onStart();
                CreditCardPaymentFragment.this.showLoading(false);
            }

            @Override
            protected void onSuccess(PaymentStatusResponse response) {
                super.onSuccess(response);
                CreditCardPaymentFragment.this.hideLoading();
                // Recorded before branching, so handleResult and handleError see the latest reply.
                lastResponse = response;
                cardSaved = request.isRememberCard();
                // An unpaid reply only shows its message as a toast, and an empty message is also
                // logged; the non-remembered branch calls onPaymentResponse first.
                if (request.isRememberCard()) {
                    if (response.isPaid()) {
                        CreditCardPaymentFragment.this.checkPaymentResult(false);
                    } else {
                        String msgInfo = response.getMsg();
                        Toast.makeText(context, msgInfo, Toast.LENGTH_LONG).show();
                        if (TextUtils.isEmpty(msgInfo)) {
                            LogEntry entry = new LogEntry(108);
                            entry.addParam(LogParam.ExceptionMsg,
                                    "CreditCardPaymentTask Recharge empty msg");
                            LogCollector.getInstance().addEntry(entry);
                        }
                    }
                } else {
                    if (response.isPaid()) {
                        CreditCardPaymentFragment.this.checkPaymentResult(false);
                    } else {
                        onPaymentResponse(response);
                        String msgInfo = response.getMsg();
                        Toast.makeText(context, msgInfo, Toast.LENGTH_LONG).show();
                        if (TextUtils.isEmpty(msgInfo)) {
                            LogEntry entry = new LogEntry(108);
                            entry.addParam(LogParam.ExceptionMsg,
                                    "CreditCardPaymentTask empty msg");
                            LogCollector.getInstance().addEntry(entry);
                        }
                    }
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                CreditCardPaymentFragment.this.hideLoading();
                // A network error still runs checkPaymentResult, passing true instead of false.
                CreditCardPaymentFragment.this.checkPaymentResult(true);
            }

        }.execute(request);
    }

    /**
     * Runs only after a remember-card payment. Success sends state 6 with the card info. A
     * rejected verification still reports the paid result through sendSuccess, without card info,
     * and so does a network error, after a toast.
     */
    private void verifyNewCard(final PaymentResult result) {
        // Reuses the encrypted card string from pendingRequest, so submitPayment must have run
        // first.
        final VerifyCardRequest verifyReq = new VerifyCardRequest();
        verifyReq.setCardInfo(pendingRequest.getCardInfo());
        new VerifyCardTask(context) {
            @Override
            protected void onStart() {
                super.onStart();
                CreditCardPaymentFragment.this.showLoading(false);
            }

            @Override
            protected void onSuccess(VerifyCardResponse response) {
                super.onSuccess(response);
                CreditCardPaymentFragment.this.hideLoading();
                if (response.isSuccess()) {
                    sendFinish(result, pendingRequest.getCardInfo());
                } else {
                    if (TextUtils.isEmpty(response.getMessage())) {
                        LogEntry entry = new LogEntry(108);
                        entry.addParam(LogParam.ExceptionMsg,
                                "VerifyNewCardTask empty msg");
                        LogCollector.getInstance().addEntry(entry);
                    }
                    sendSuccess(result);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                CreditCardPaymentFragment.this.hideLoading();
                Toast.makeText(
                        context,
                        ResourceUtils.getStringId(context,
                                "com_mobogenie_paysdk_no_connection"),
                        Toast.LENGTH_LONG).show();
                sendSuccess(result);
            }
        }.execute(verifyReq);
    }

    private PaymentStatusResponse lastResponse;
    /**
     * Hook for an unpaid, non-remembered reply; empty here and not overridden by
     * CreditCardFormFragment.
     */
    protected void onPaymentResponse(PaymentStatusResponse response) {
    }

    @Override
    protected void handleResult(PaymentResult result) {
        hideLoading();
        // Set before routing, so stats logged in the success branch record st=true.
        paymentSubmitted = true;
        if (cardSaved) {
            verifyNewCard(result);
        } else {
            String l_channel_currentuser = SdkPreferences.getInstance(context).getUserId();
            boolean l_channel_bindcard = SdkPreferences.getInstance(context).isBindCardChannel();
            // A null or empty user id in the reply asks for binding; isEmpty catching null also
            // keeps equals below from seeing null. With no reply at all, success is reported.
            if (lastResponse != null && TextUtils.isEmpty(lastResponse.getCyUserId())) {
                sendNeedBind(pendingRequest.getCardInfo(), result);
            } else if (lastResponse != null && !lastResponse.getCyUserId().equals(l_channel_currentuser) && l_channel_bindcard) {
                sendPending(result);
            } else {
                // Only the plain success path logs stats here; the form logs again when its view
                // is destroyed.
                reportStats();
                sendSuccess(result);
            }
        }
    }

    /**
     * Empty hook; CreditCardFormFragment overrides it.
     */
    protected void reportStats() {
    }

    @Override
    protected void sendProcessing() {
        // Builds a processing-state result with the order, operate id and order id, then routes it
        // through handleResult like any other result.
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOrder(paymentOrder);
        result.setOperateId(LogCollector.getInstance().operateId);
        result.setCyOrderId(AppConfig.getCyOrderId());
        handleResult(result);
    }

    @Override
    protected void handleError(PaymentErrorCode code) {
        // An error after a paid reply becomes a processing result; otherwise state 9 is sent with
        // the code.
        if (lastResponse != null && lastResponse.isPaid()) {
            sendProcessing();
        } else {
            sendError(code);
        }
    }
}
