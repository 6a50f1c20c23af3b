/*
 * Two-step sign-up screen that creates an account and then binds the card passed in its arguments.
 * Each click on the create button validates the input. The first valid click swaps the input panel
 * for the password-option panel. The next valid click signs up, stores the new user id and name in
 * SdkPreferences, builds a BindCardRequest from them and calls bindCard. A bind success or
 * failure, or giving up through the back-key dialog, ends in finishWithResult, which returns the
 * argument result to flowListener and logs timing, attempts and outcome.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardSignUpFragment extends BindCardBaseFragment {
	private CreditCardFragmentActivity activity;
	private LinearLayout rememberLayout;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText repeatPasswordEdit;
	private RadioGroup passwordOptionGroup;
	private View agreementView;
	private CheckBox agreeCheckBox;
	private Button createButton;
	private LinearLayout inputLayout;
	
	/**
	 * Letters and digits only, 3 to 15 characters; "ab1" passes, while "ab_1" fails on the
	 * underscore.
	 */
	private boolean isValidUsername(String username) {
		return username.matches("^[0-9a-zA-Z]{3,15}$");
	}
	
	/**
	 * Letters and digits only, 6 to 20 characters. The 20 matches the length filter in initViews,
	 * so in practice only short or non-alphanumeric input fails here.
	 */
	private boolean isValidPassword(String password) {
		return password.matches("^[0-9a-zA-Z]{6,20}$");
	}
	
	/**
	 * 检查账号创建的输入数据，若数据不正确给出相应的提示
	 * @return 若输入正确返回true，否则返回false
	 */
	private boolean validateInput() {
		// Checks stop at the first failure, so only one field shakes per click. The order is
		// username length, username pattern, both passwords non-empty, passwords equal, password
		// pattern, then the agreement checkbox.
		boolean valid = true;
		Animation shake = AnimationUtils.loadAnimation(context, ResourceUtils.getAnimId(context, "com_prinevia_paysdk_shake"));
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String rePassword = repeatPasswordEdit.getText().toString();

		// An empty name or one like "ab" fails here, before the pattern check.
		if (TextUtils.isEmpty(username) || username.length() < 3) {
			usernameEdit.startAnimation(shake);
			valid = false;
		} else if (!isValidUsername(username)) {
			usernameEdit.startAnimation(shake);
			valid = false;
		} else if (TextUtils.isEmpty(password)) {
			valid = false;
			passwordEdit.startAnimation(shake);
		} else if (TextUtils.isEmpty(rePassword)) {
			valid = false;
			repeatPasswordEdit.startAnimation(shake);
		} else if (!password.equals(rePassword)) {
			valid = false;
			passwordEdit.startAnimation(shake);
			Toast.makeText(context, ResourceUtils.getStringId(context, "com_prinevia_paysdk_pwd_different"), Toast.LENGTH_SHORT).show();
		} else if (!isValidPassword(password)) {
			valid = false;
			repeatPasswordEdit.startAnimation(shake);
		} else if (!agreeCheckBox.isChecked()) {
			agreeCheckBox.startAnimation(shake);
			valid = false;
		}
		return valid;
	}
	
	/**
	 * 绑定前先进行注册帐号操作，注册成功后再绑定信用卡
	 */
	private void submitSignUp() {
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		try {
			// If encryption throws, the error is logged and the method returns before any request
			// is sent or loading is shown.
			password = CryptoUtil.encrypt(password, AppConfig.getEncryptKey());
		} catch (Exception e) {
			LogEntry entry = new LogEntry(111);
			entry.addParam(LogParam.ExceptionMsg, "startSignUpTask security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(entry);
			e.printStackTrace();
			return;
		}
		SignUpRequest request = new SignUpRequest();
		request.setDeviceId(AppConfig.getDeviceId());
		request.setPassword(password);
		request.setUsername(username);
		new SignUpTask(context) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(false);
			}

			@Override
			protected void onSuccess(SignUpResult result) {
				super.onSuccess(result);
				hideLoading();
				if (result.isSuccess()) {
					// buildBindCardRequest reads this user id back, so these writes must come
					// before it is called.
					SdkPreferences.getInstance(context).setUserId(result.getUserId());
					SdkPreferences.getInstance(context).setUserName(usernameEdit.getText().toString());
					SdkPreferences.getInstance(context).setTempUser(false);
					BindCardRequest bindRequest = buildBindCardRequest();
					// Null means encrypting the password failed; it is reported as a bind failure
					// so the flow still finishes.
					if (bindRequest == null) {
						onBindFailure(null);
						return;
					}
					bindCard(bindRequest);
				} else {
					String msg = result.getMessage();
					// Returns to the input panel with the "next" label, so the next valid click
					// only switches panels again.
					rememberLayout.setVisibility(View.GONE);//第二个界面
					inputLayout.setVisibility(View.VISIBLE);//第一个界面
					createButton.setText(getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_next_button")));
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					if(TextUtils.isEmpty(msg)){
						LogEntry entry = new LogEntry(111);
						entry.addParam(LogParam.ExceptionMsg, "SignUpTask empty msg");
						LogCollector.getInstance().addEntry(entry);
					}
				}
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
				// Same panel and label reset as a rejected sign-up.
				rememberLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				createButton.setText(getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_next_button")));
				hideLoading();
			}

		}.execute(request);
	}
	
	private BindCardRequest buildBindCardRequest() {
		BindCardRequest request = new BindCardRequest();
		request.setCardInfo(getArguments().getString("card_info"));
		String userId = SdkPreferences.getInstance(context).getUserId();
		// Falls back to the device id when no user id is stored; after a successful sign-up the
		// stored id is used.
		if (TextUtils.isEmpty(userId)) {
			request.setCyUserId(AppConfig.getDeviceId());
		} else {
			request.setCyUserId(userId);
		}
		
		// The password is encrypted again from the field text, separately from submitSignUp; a
		// null return tells the caller this step failed.
		String password = passwordEdit.getText().toString();
		try {
			password = CryptoUtil.encrypt(password, AppConfig.getEncryptKey());
		} catch (Exception e) {
			LogEntry entry = new LogEntry(111);
			entry.addParam(LogParam.ExceptionMsg, "buildBindCardBean security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(entry);
			e.printStackTrace();
			return null;
		}
		request.setPassword(password);
		
		// The default 3 also covers no selection, where getCheckedRadioButtonId returns -1. never
		// maps to 1, thirty_min to 2 and everytime to 3, matching the codes on
		// BindCardRequest.bindType.
		int bindType = 3;
		int radioId = passwordOptionGroup.getCheckedRadioButtonId();
		if (radioId == ResourceUtils.getId(context, "com_prinevia_paysdk_never")) {
			bindType = 1;
		} else if (radioId == ResourceUtils.getId(context, "com_prinevia_paysdk_thirty_min")) {
			bindType = 2;
		} else if (radioId == ResourceUtils.getId(context, "com_prinevia_paysdk_everytime")) {
			bindType = 3;
		}
		request.setBindType(bindType);
		return request;
	}

	@Override
	public boolean onBackPressed() {
		// While resumed, back is consumed and the user is asked to confirm giving up; otherwise
		// the press is passed on.
		if (isResumed()) {
			showGiveUpDialog();
			return true;
		}
		return false;
	}
	
	private void showGiveUpDialog(){
		final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(context, "com_mobogenie_paysdk_dialog_payment_channels"));
		dialog.setContentView(ResourceUtils.getLayoutId(context, "com_prinevia_paysdk_makesure_dialog"));

		TextView messageText = (TextView)dialog.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_text"));
		messageText.setText(ResourceUtils.getStringId(context, "com_prinevia_paysdk_give_up_register"));
		
		// The button with the ok id gives up and finishes the flow; the one with the cancel id
		// only closes the dialog.
		Button cancelButton = (Button)dialog.findViewById(ResourceUtils.getId(context, "com_mobogenie_mimo_btn_ok"));
		Button continueButton = (Button)dialog.findViewById(ResourceUtils.getId(context, "com_mobogenie_mimo_btn_cancel"));

		// 显示 dialog
		dialog.show();	
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finishWithResult();
			}
		});
		
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 先显示输入界面，点击下一步后显示记住密码选项，再创建帐号
	 */
	private void initViews(View signUpView) {
		// The title bar height is 1/16 of the screen height, so a 1280 px screen gives 80 px.
		int width = (int) (0.0625 * PrineViaMainActivity.screenHeight);
		titleLayout = (LinearLayout) signUpView.findViewById(ResourceUtils.getId(context, "title_linear"));
		LinearLayout.LayoutParams parmes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width);
		titleLayout.setLayoutParams(parmes);

		tipText = (TextView) signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_mimopay_phone_tip_tv_number"));
		usernameEdit = (EditText)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_edit_usrname"));
		passwordEdit = (EditText)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_edit_pwd"));
		repeatPasswordEdit = (EditText)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_edit_re_pwd"));
		inputLayout = (LinearLayout) signUpView.findViewById(ResourceUtils.getId(activity, "input_linear"));

		passwordEdit.addTextChangedListener(textWatcher);
		repeatPasswordEdit.addTextChangedListener(textWatcher);
		// The length caps mirror the validation patterns: 15 for usernames and 20 for passwords.
		InputFilter[] filters = {new InputFilter.LengthFilter(15)};
		usernameEdit.setFilters(filters);
		InputFilter[] filtersPwd = {new InputFilter.LengthFilter(20)};
		passwordEdit.setFilters(filtersPwd);
		repeatPasswordEdit.setFilters(filtersPwd);
		
		

		createButton = (Button)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_btn_create_usr"));
		agreeCheckBox = (CheckBox)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_agree"));
		passwordOptionGroup = (RadioGroup)signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_need_pwd"));
		agreementView = signUpView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_cc_agree"));
		agreementView.setOnClickListener(agreementClickListener);
		createButton.setOnClickListener(createClickListener);
		
		//输入用户名界面，无金额、价格
		activity.setAmount("");
		activity.setCurrency("");
		
		rememberLayout = (LinearLayout) signUpView.findViewById(ResourceUtils.getId(activity, "remember_linear"));
		// Starts on the input panel; createClickListener reads this panel's visibility to tell
		// which step it is on.
		rememberLayout.setVisibility(View.GONE);
		createButton.setText(getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_next_button")));
		
		//填充账户名
		String savedUsername = SdkPreferences.getInstance(context).getUserName();
		// A stored name is passed to the host activity; nothing happens when none is stored.
		if (!TextUtils.isEmpty(savedUsername)) {
			activity.setUserName(savedUsername);
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String pwdText = passwordEdit.getText().toString();
			String rePwdText = repeatPasswordEdit.getText().toString();
			if(!TextUtils.isEmpty(pwdText) && !TextUtils.isEmpty(rePwdText) && pwdText.length() == 20 && rePwdText.length() == 20 ){
				if(!pwdText.equals(rePwdText)){
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private View.OnClickListener agreementClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			requestAgreement();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// context must be a CreditCardFragmentActivity or the cast throws. This assignment must
		// come before initViews, which uses activity.
		activity = (CreditCardFragmentActivity) context;
		activity.setTitle(activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_bind_cc_title")));
		View userNameView = inflater.inflate(ResourceUtils.getLayoutId(context, "com_prinevia_paysdk_dialog_bind_signup"), null);
		initViews(userNameView);
		// Start time and attempt count are reset each time the view is created, and
		// reportSignUpEvent reports them.
		startTime = System.currentTimeMillis();
		attemptCount = 0;
		return userNameView;
	}
	
	private void reportSignUpEvent() {
		endTime = System.currentTimeMillis();
		boolean isEmpty = false;
		String userName = usernameEdit.getText().toString();
		String pwdText = passwordEdit.getText().toString();
		String rePwdText = repeatPasswordEdit.getText().toString();
		// True only when all three fields are blank; for example, the name "a" with empty
		// passwords gives false.
		if(TextUtils.isEmpty(userName + pwdText + rePwdText)){
			isEmpty = true;
		}
		LogEntry entry = new LogEntry(111);
		JSONObject extraObj = new JSONObject();
		try {
			// Keys as sent: et is the start time, qt the end time, st the bind outcome, rt the
			// number of create clicks, and ep the all-empty flag.
			extraObj.put("et", startTime);
			extraObj.put("qt", endTime);
			extraObj.put("st", bindSucceeded);
			extraObj.put("rt", attemptCount);
			extraObj.put("ep", isEmpty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String extra = extraObj.toString();
		entry.addParam(LogParam.ExtraMsg, extra);
		LogCollector.getInstance().addEntry(entry);
	}
	
	private void finishWithResult(){
		Intent intent = new Intent();
		// The PaymentResult from the arguments is returned as is, whether the bind succeeded,
		// failed or was given up.
		PaymentResult result = (PaymentResult) getArguments().getSerializable("result");
		intent.putExtra("result", result);
		if (flowListener != null) {
			flowListener.onFlowResult(7, intent);
		}
		// The report is logged even when no flowListener is set.
		reportSignUpEvent();
	}
	
	@Override
	protected void onBindSuccess(ApiResponse response) {
		finishWithResult();
	}

	@Override
	protected void onBindFailure(ApiResponse response) {
		// Logged for server rejections and network errors alike; a network error arrives here with
		// a null response.
		LogEntry entry = new LogEntry(111);
		entry.addParam(LogParam.IERR, ErrorInfo.BIND_CARD_FAILED);
		LogCollector.getInstance().addEntry(entry);
		
		// A server message is appended to the localized failure prefix; a null response or an
		// empty message falls back to the generic failure text.
		if (response != null && !TextUtils.isEmpty(response.getMessage())) {
			String failString = getString(ResourceUtils.getStringId(context, "com_prinevia_paysdk_sign_s_bind_fail"));
			Toast.makeText(this.context, failString+response.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this.context, ResourceUtils.getStringId(context, "com_prinevia_paysdk_bind_card_fail"), Toast.LENGTH_LONG).show();
		}
		// A failed bind ends the flow here rather than returning to the form.
		finishWithResult();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so activity and tipText are already set when
		// the query starts.
		loadPaymentSuccessText();
	}
	
	private void loadPaymentSuccessText() {
		activity.setProductName(context.getResources().getString(ResourceUtils.getStringId(context, "com_prinevia_paysdk_payment_success")));
		// 查询绑定的卡号
		queryBoundCard();
	}
	
	private void queryBoundCard() {
		BindCardTokenRequest request = new BindCardTokenRequest();
		new BindCardTokenTask(context) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading(false);
			}

			@Override
			protected void onSuccess(final BindCardTokenResponse response) {
				super.onSuccess(response);
				hideLoading();
				String text = getString(ResourceUtils.getStringId(context, "com_prinevia_paysdk_bind_cc"));
				// The tip is shown only for a successful response with a non-empty token, which is
				// formatted into the bind_cc string; in every other case, and on error, it is
				// hidden.
				if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.getToken())) {
					tipText.setVisibility(View.VISIBLE);
					tipText.setText(String.format(text, String.valueOf(response.getToken())));
				} else {
					tipText.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
				hideLoading();
				tipText.setVisibility(View.GONE);
			}

		}.execute(request);
	}
	
	private View.OnClickListener createClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Every click is counted, including ones that fail validation, and the total is
			// reported as rt.
			attemptCount++;
			if (!validateInput()) {
				return;
			}
			// A hidden rememberLayout means this is the first valid click, so panels are swapped;
			// a visible one means the user is on the options step and sign-up is submitted.
			if(rememberLayout.getVisibility() == View.VISIBLE){
				submitSignUp();
			}else{
				rememberLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
				createButton.setText(getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_create_user")));
			}
		}
	};
	
	/**
	 * Epoch milliseconds from System.currentTimeMillis, set in onCreateView and reportSignUpEvent.
	 */
	private long startTime;
	private long endTime;
	private LinearLayout titleLayout;
	private TextView tipText;
}
