/*
 * Base for card-binding screens that runs two network tasks: one fetches legal-terms text and
 * shows it as HTML in a dialog, the other sends a bind request and passes the outcome to the
 * subclass. Both tasks show loading before they start and hide it when they finish. The bind task
 * sets bindSucceeded before calling onBindSuccess or onBindFailure, so subclasses can read the
 * flag inside those hooks.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BindCardBaseFragment extends BackKeyHandler {
	
	/**
	 * Only declared here; subclasses own counting and resetting it.
	 */
	protected int attemptCount = 0;
	/**
	 * True after a success response, false after a failure response; a network error leaves it as
	 * it was.
	 */
	protected boolean bindSucceeded = false;
	
	@Override
	public boolean onBackPressed() {
		// Claims no back presses; BindCardSignUpFragment overrides this to intercept them.
		return false;
	}
	
	/**
	 * 查询协议
	 */
	protected void requestAgreement() {
		LegalTermsRequest request = new LegalTermsRequest();
		request.setUserId(getResources().getConfiguration().locale.getLanguage()); //语言标记
		new GetLegalTermsTask(context) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(false);
			}

			@Override
			protected void onSuccess(final String content) {
				super.onSuccess(content);
				hideLoading();
				showAgreementDialog(content);
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
				hideLoading();
				ToastUtils.makeText(context, ResourceUtils.getStringId(context, "com_mobogenie_paysdk_no_connection"), Toast.LENGTH_LONG).show();
			}
		}.execute(request);
	}
	
	/**
	 * 绑定信用卡
	 */
	protected void bindCard(BindCardRequest request) {
		new BindCardTask(context) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(false);
			}

			@Override
			protected void onSuccess(ApiResponse response) {
				super.onSuccess(response);
				hideLoading();
				if (response.isSuccess()) {
					bindSucceeded = true;
					ToastUtils.makeText(context, ResourceUtils.getStringId(context, "com_prinevia_paysdk_bind_card_success"), Toast.LENGTH_SHORT).show();
					onBindSuccess(response);
				} else {
					bindSucceeded = false;
					onBindFailure(response);
					// The failure hook runs first; a blank server message is then logged so it can
					// be traced.
					if(TextUtils.isEmpty(response.getMessage())){
						LogEntry entry = new LogEntry(110);
						entry.addParam(LogParam.ExceptionMsg, "BindCardTask empty msg");
						LogCollector.getInstance().addEntry(entry);
					}
				}
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
				hideLoading();
				// Null tells onBindFailure there is no server response to read a message from.
				onBindFailure(null);
			}
		}.execute(request);
	}
	
	protected abstract void onBindSuccess(ApiResponse response);
	
	protected abstract void onBindFailure(ApiResponse response);
	
	protected void showAgreementDialog(String content) {
		// 创建dialog
				final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(context, "com_mobogenie_paysdk_dialog_payment_channels"));
				dialog.setContentView(ResourceUtils.getLayoutId(context, "com_prinevia_paysdk_agreement_dialog"));
				TextView messageText = (TextView)dialog.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_cc_agree"));
		        // Content is parsed as HTML, so markup from the server shows as formatting.
		        messageText.setText(Html.fromHtml(content));
				// 显示 dialog
				dialog.show();
	}

}
