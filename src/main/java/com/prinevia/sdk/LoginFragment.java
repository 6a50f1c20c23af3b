/*
 * Login screen that binds the temporary user to an account. The validated name and password are
 * encrypted and posted through LoginTask; on success the user id and name are stored and the host
 * is told through flowListener. A pending PaymentResult, taken from the arguments or from saved
 * state, changes the outcome: both success and back then hand that result back with code 7 instead
 * of the usual code. Taps, timing, emptiness and success are logged when the view is destroyed.
 */
package com.prinevia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
	private static final String TAG = LoginFragment.class.getName();

	private EditText userNameEdit, pwdEdit;
	private Button loginButton;

	//statistics
	private long startTime, endTime;
	private int clickCount;
	private boolean loginSuccess;

	@Override
	public boolean onBackPressed(){
		// With a pending payment result, back returns that result; otherwise it sends code 4 with
		// a show_login flag. Either way the fragment then finishes and true is returned.
		if (paymentResult != null) {
			returnPaymentResult();
		} else {
			if (flowListener != null) {
				Intent data = new Intent();
				data.putExtra("show_login", true);
				flowListener.onFlowResult(4, data);
			}
		}
		finish();
		return true;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_dialog_login"), null);
		((CreditCardFragmentActivity) activity).setTitle("Login");
		initViews(view);
		
		// Statistics reset on each view creation, so each view lifetime is reported on its own.
		clickCount = 0;
		loginSuccess = false;
		startTime = System.currentTimeMillis();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		endTime = System.currentTimeMillis();
		reportLoginStats();
	}
	
	private void reportLoginStats() {
		String username = userNameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		// ep is true only when both fields are empty, tested on their concatenation.
		boolean empty = TextUtils.isEmpty(username+pwd);
		
		// Entry kind 113 is also used for this screen's error logs, and the JSON keys match those
		// of ForgotPasswordFragment.
		LogEntry logEntry = new LogEntry(113);
		JSONObject json = new JSONObject();
		String jsonStr = "";
		try {
			json.put("et", startTime);
			json.put("qt", endTime);
			json.put("ep", empty);
			json.put("st", loginSuccess);
			json.put("rt", clickCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonStr = json.toString();
		logEntry.addParam(LogParam.ExtraMsg, jsonStr);
		LogCollector.getInstance().addEntry(logEntry);
	}
	
	/**
	 * Pending result to hand back instead of the plain login-success code; it survives recreation
	 * through onSaveInstanceState.
	 */
	private PaymentResult paymentResult = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate savedInstanceState==NULL?" + (savedInstanceState==null));
		// Restores the result saved under mPaymentResult. onActivityCreated runs later and
		// replaces this value whenever arguments exist.
		if(savedInstanceState != null){
			paymentResult = (PaymentResult) savedInstanceState.getSerializable("mPaymentResult");
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState");
		// Nothing is saved when the result is null, so a later restore also yields null.
		if(paymentResult != null){
			outState.putSerializable("mPaymentResult", paymentResult);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "onActivityCreated");
		((CreditCardFragmentActivity) activity).setProductName(activity.getResources().getString(ResourceUtils
				.getStringId(activity, "com_prinevia_paysdk_login_tip")));
		((CreditCardFragmentActivity) activity).setAmount("");
		((CreditCardFragmentActivity) activity).setCurrency("");
		
		// Arguments win over the restored value: when a bundle exists, its "result" entry is used,
		// and a missing entry sets paymentResult to null.
		Bundle bundle = LoginFragment.this.getArguments();
		if(bundle != null){
			paymentResult = (PaymentResult) bundle.get("result");
		}
	}


	private void initViews(View view) {
		userNameEdit = (EditText) view.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit_usrname"));
		pwdEdit = (EditText) view.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit_pwd"));
		loginButton = (Button) view.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_btn_login"));
		String uname = SdkPreferences.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(uname)) {
			((CreditCardFragmentActivity) activity).setUserName(uname);
		}
		loginButton.setOnClickListener(loginClickListener);
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counted before validation so that rejected taps are included in rt.
			clickCount++;
			if (!validateInput()) {
				return;
			}
			attemptLogin();
		}
	};

	private void attemptLogin() {
		String userName = userNameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();

		LoginBindRequest request = new LoginBindRequest();
		// Binding always uses the config's temporary user id.
		request.setTempUserId(config.getTempUserId());
		request.setUserName(userName);
		// Only the encrypted password goes into the request. If encryption throws, the failure is
		// logged and no request is sent.
		try {
			pwd = CryptoUtil.encrypt(pwd, config.getEncryptKey());
		} catch (Exception e) {
			LogEntry logEntry = new LogEntry(113);
			logEntry.addParam(LogParam.ExceptionMsg, "startLoginTask security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(logEntry);
			e.printStackTrace();
			return;
		}
		request.setPassword(pwd);

		new LoginTask(activity) {

			@Override
			protected void onStart() {
				super.onStart();
				showLoading(false);
			}

			@Override
			protected void onSuccess(LoginResponse response) {
				super.onSuccess(response);
				hideLoading();
				if (response.isSuccess()) {
					// Success switches the user to a registered one: user type 0, the stored name
					// and id, and the temp flag off. The name is read from the box again when the
					// reply arrives.
					loginSuccess = true;
					String userId = response.getUserId();
					String userName = userNameEdit.getText().toString();
					config.setUserType(0);
					SdkPreferences.getInstance(activity)
					.setUserName(userName);
					SdkPreferences.getInstance(activity)
					.setUserId(userId);
					SdkPreferences.getInstance(activity)
					.setTempUser(false);
					// Without a listener no flow result is sent. With one, a pending payment
					// result is returned with code 7; otherwise code 2 is sent.
					if (flowListener != null) {
						if(paymentResult != null){
							returnPaymentResult();
						} else{
							flowListener.onFlowResult(2, null);
						}
					}
				} else {
					// Failure keeps the screen open and toasts the server message; an empty
					// message is also logged.
					String emsg = response.getMessage();
					if (TextUtils.isEmpty(emsg)) {
						LogEntry logEntry = new LogEntry(113);
						logEntry.addParam(LogParam.ExceptionMsg, "LoginTask empty msg");
						LogCollector.getInstance().addEntry(logEntry);
					}
					ToastUtils.makeText(activity,
							emsg, 1).show();
				}
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideLoading();
				ToastUtils.makeText(activity,
						ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_no_connection"),
						1).show();
			}

		}.execute(request);
	}
	
	private void returnPaymentResult() {
		// Wraps the pending result in an Intent under "result" for the code 7 callback.
		Intent data = new Intent();
		data.putExtra("result", paymentResult);
		if (flowListener != null) {
			flowListener.onFlowResult(7, data);
		}
	}

	/**
	 * 验证输入
	 */
	private boolean validateInput() {
		// Checks the name, then the password, and shakes only the first empty field. No format
		// rule is applied here, unlike the password reset screen.
		boolean valid = true;
		final Animation shake = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
		String userName = userNameEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			valid = false;
			userNameEdit.startAnimation(shake);
		} else if (TextUtils.isEmpty(pwd)) {
			valid = false;
			pwdEdit.startAnimation(shake);
		}
		return valid;
	}

}
