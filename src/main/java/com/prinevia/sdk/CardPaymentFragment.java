package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.PaymentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card payment step: builds the encrypted card string from the channel's card data, submits it,
 * and routes each outcome to the host activity.
 */
public class CardPaymentFragment extends CreditCardPaymentFragment {
	protected PrineViaMainActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (PrineViaMainActivity) activity;
	}

	@Override
	protected void sendSuccess(PaymentResult result) {
		result.setOperateId(LogCollector.getInstance().operateId);
		result.setChannel(channel);
		activity.finishWithSuccess(result);
	}

	@Override
	protected void sendError(PaymentErrorCode errorCode) {
		activity.onPaymentError(this, errorCode);
	}

	@Override
	protected void sendPending(PaymentResult result) {
		// These mutate the fragment's own arguments bundle, so the card activity receives the
		// original arguments plus the result and a "tag" value.
		Bundle data = getArguments();
		data.putSerializable("result", result);
		data.putInt("tag", 0);
		activity.startCreditCardActivity(data);
	}

	@Override
	protected void sendNeedBind(String errMsg, PaymentResult result) {
		Bundle data = getArguments();
		data.putString("card_info", errMsg);
		data.putSerializable("result", result);
		data.putInt("tag", 5);
		activity.startCreditCardActivity(data);
	}

	@Override
	protected void sendFinish(PaymentResult result, String verifPage) {
		Bundle data = getArguments();
		data.putSerializable("result", result);
		data.putString("card_info", verifPage);
		data.putBoolean("finish", true);
		data.putInt("tag", 6);
		activity.startCreditCardActivity(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The card is remembered only for non-temporary users. Only the first creation submits the
		// payment; a recreated step polls the order's status for its outcome.
		if (savedInstanceState == null) {
			sendCardRequest(!(SdkPreferences.getInstance(activity).isTempUser()));
		} else {
			checkPaymentResult(true);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// gives a recreated step its saved state, which tells it the payment was submitted
		outState.putBoolean("payment_submitted", true);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * The plain form is number without spaces, cvv, year and month joined by '-', e.g. "1234
	 * 5678", "999", "30", "07" give "12345678-999-30-07". Returns null if encryption throws.
	 */
	private String buildCardInfo() {
		String cardNo= null;
		String expiryMonth = null;
		String expiryYear = null;
		String cvv = null;
		try {
			
			JSONObject jobj = new JSONObject(channel.getCardData());
			cardNo = jobj.optString("cc_no");
			expiryMonth = jobj.optString("month");
			expiryYear = jobj.optString("year");
			cvv = jobj.optString("cvv");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 信用卡信息凭这几部分重组
		StringBuffer cardBuffer = new StringBuffer();
		cardBuffer.append(cardNo.replace(" ", ""));
		cardBuffer.append("-");
		cardBuffer.append(cvv);
		cardBuffer.append("-");
		cardBuffer.append(expiryYear);
		cardBuffer.append("-");
		cardBuffer.append(expiryMonth);
		String secureCardInfo = null;

		// 信用卡信息加密
		try {
			secureCardInfo = CryptoUtil.encrypt(cardBuffer.toString(),
					AppConfig.getEncryptKey());
		} catch (Exception e) {
			LogEntry entry = new LogEntry(108);
			entry.addParam(LogParam.ExceptionMsg, "buildCardInfo security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(entry);
			e.printStackTrace();
			secureCardInfo = null;
		}
		return secureCardInfo;
	}

	private void sendCardRequest(boolean mRememberCard)
	{
		String cardInfo = buildCardInfo();
		// Without encrypted card data, no request is sent and the step fails as PAYMENT_FAILED.
		if (cardInfo == null) {
			sendError(PaymentErrorCode.PAYMENT_FAILED);
			return;
		}
		BrainTreePayRequest request = new BrainTreePayRequest();
		request.setRememberCard(mRememberCard);
		request.setType(1);
		request.setCardInfo(cardInfo);
		request.setChannelId(channel.getChannelId());
		request.setSerialId(trace.getSerialId());
		request.setAmount(trace.getAmount());
		request.setCurrency(trace.getCurrency());
		submitPayment(request);
	}
}
