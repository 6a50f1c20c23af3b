/*
 * Screen for resetting a card's password. Once the activity exists, it asks the server for a
 * masked card number and turns that mask into a row of fixed digit labels and one-digit input
 * boxes, where the user fills in the hidden digits and types a new password twice. On submit the
 * input is checked, the typed digits are joined in box order, the password is encrypted and a
 * retrieve request is sent. A successful change or a failed card lookup ends the flow through
 * flowListener. Timing, tap count, whether anything was typed and whether the change succeeded are
 * gathered during the view's life and logged when the view is destroyed.
 */
package com.prinevia.sdk;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends BaseFragment{

	private EditText pwdEdit, rePwdEdit;
	private TextView errorText;
	private LinearLayout cardLayout;
	private Button submitButton;
	
	//统计数据
	private long startTime, endTime;
	/**
	 * Counts every submit tap, including taps rejected by validation; it is reset each time the
	 * view is created.
	 */
	private int clickCount;
	/**
	 * Set only when the server accepts the new password; reported as st.
	 */
	private boolean pwdChanged = false;
	/**
	 * The hosting activity, cast in onCreate; every host call assumes the fragment runs inside a
	 * CreditCardFragmentActivity.
	 */
	private CreditCardFragmentActivity host;

	
	/**
	 * 验证输入
	 */
	private boolean validateInput() {
		// Only the first failing check is reported, each by shaking one field: empty password,
		// empty repeat, mismatch (with toast), then the character rule (with toast). The rule is
		// tested only after the two fields match, so checking pwd covers both.
		boolean valid = true;
		final Animation shake = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
		String pwd = pwdEdit.getText().toString();
		String rePwd = rePwdEdit.getText().toString();
		if (TextUtils.isEmpty(pwd)) {
			valid = false;
			pwdEdit.startAnimation(shake);
		} else if (TextUtils.isEmpty(rePwd)) {
			valid = false;
			rePwdEdit.startAnimation(shake);
		} else if (!pwd.equals(rePwd)) {
			valid = false;
			pwdEdit.startAnimation(shake);
			ToastUtils.makeText(activity,
					ResourceUtils.getStringId(activity, "com_prinevia_paysdk_pwd_different"),
					0).show();
		} else if (!isValidPassword(pwd)) {
			valid = false;
			rePwdEdit.startAnimation(shake);
			ToastUtils.makeText(activity,
					ResourceUtils.getStringId(activity, "com_prinevia_paysdk_pwd_rule"),
					0).show();
		}
		return valid;
	}
	
	@Override
	public boolean onBackPressed() {
		finish();
		// Returns false after finishing, whereas LoginFragment returns true from its back handler.
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_forgot_pwd"), null);
		// host is already set here because Android calls onCreate before onCreateView.
		host.setTitle("Forget Password");
		initViews(root);
		// Statistics restart on each view creation, so every view lifetime produces its own report
		// in onDestroyView.
		startTime = System.currentTimeMillis();
		pwdChanged = false;
		clickCount = 0;
		return root;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// endTime must be set before reportPageStats runs, because the report reads it.
		endTime = System.currentTimeMillis();
		reportPageStats();
	}

	private void reportPageStats() {
		StringBuffer sb = new StringBuffer();
		// ep is true only when every card box and both password fields are empty: all their text
		// is concatenated and the result is tested once. For example, a single typed digit in any
		// box makes ep false.
		for (int i = 0; i < cardLayout.getChildCount(); i++) {
			View child = cardLayout.getChildAt(i);
			if (child instanceof EditText) {
				EditText et = (EditText) child;
				String card = et.getText().toString();
				sb.append(card);
			}
		}
		sb.append(pwdEdit.getText().toString());
		sb.append(rePwdEdit.getText().toString());
		boolean empty = TextUtils.isEmpty(sb.toString());
		
		// Entry kind 112 is also used for this screen's error logs below. The keys et, qt, rt, ep
		// and st carry start time, end time, tap count, emptiness and success.
		LogEntry logEntry = new LogEntry(112);
		JSONObject json = new JSONObject();
		String jsonStr = "";
		try {
			json.put("et", startTime);
			json.put("qt", endTime);
			json.put("rt", clickCount);
			json.put("ep", empty);
			json.put("st", pwdChanged);
		} catch (JSONException e) {
			// A failed put is only printed; the partly filled object is still logged.
			e.printStackTrace();
		}
		jsonStr = json.toString();
		logEntry.addParam(LogParam.ExtraMsg, jsonStr);
		LogCollector.getInstance().addEntry(logEntry);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so cardLayout exists by the time loadCardNumber's reply adds
		// boxes to it.
		setTitleFromResources();
		loadCardNumber();
	}
	
	private void setTitleFromResources() {
		host.setProductName(activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_retreive_pwd")));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the fragment is hosted by any other activity type.
		host = (CreditCardFragmentActivity) activity;
	}

	
	private boolean isValidPassword(String pwd) {
		// Accepts 6 to 20 ASCII letters or digits and nothing else. For example, "abc12" (5 chars)
		// and "abc12!" fail, while "abc123" passes.
		return pwd.matches("^[0-9a-zA-Z]{6,20}$");
	}
	
	private void initViews(View root) {
		errorText = (TextView) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_text_errmsg"));
		pwdEdit = (EditText) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit_pwd"));
		rePwdEdit = (EditText) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit_re_pwd"));
		
		// One filter array shared by both password fields; it caps typing at 20 characters, the
		// same maximum the rule allows.
		InputFilter[] filters = {new InputFilter.LengthFilter(20)};
		pwdEdit.setFilters(filters);
		rePwdEdit.setFilters(filters);
		
		//card layout
		cardLayout = (LinearLayout) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_card_layout"));
		pwdEdit.setOnFocusChangeListener(pwdFocusListener);
		rePwdEdit.setOnFocusChangeListener(pwdFocusListener);
		
		submitButton = (Button) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_buy"));
		submitButton.setOnClickListener(submitListener);
		
		// The stored user name, if any, is shown in the host header, and the amount and currency
		// fields are blanked.
		String uname = SdkPreferences.getInstance(activity).getUserName();
		if (!TextUtils.isEmpty(uname)) {
			host.setUserName(uname);
		}
		
		host.setAmount("");
		host.setCurrency("");
	}
	
	private View.OnFocusChangeListener cardFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};
	private View.OnFocusChangeListener pwdFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	};
	
	private View.OnClickListener submitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Counted before validation so that rejected taps are included in rt.
			clickCount++;
			if (!validateInput()) {
				return;
			}
			// Boxes are read in layout order. The first empty box is shaken and stops the
			// submission. The result holds only the typed digits, not the full card number: mask
			// "12__" with 5 and 6 typed gives "56".
			final Animation shake = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cardLayout.getChildCount(); i++) {
				View child = cardLayout.getChildAt(i);
				if (child instanceof EditText) {
					EditText et = (EditText) child;
					String card = et.getText().toString();
					if (TextUtils.isEmpty(card)) {
						et.startAnimation(shake);
						return;
					}
					sb.append(card);
				}
			}
			submitRetrieve(sb.toString());
		}
	};
	
	/** Tells the card boxes apart: each gets the next number as its tag. */
	private long boxCount = 0;

	/**
	 * Each call inflates a fresh label, since an Android view can have only one parent.
	 */
	private TextView createDigitView() {
		return (TextView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_text_no"), null);
	}

	/**
	 * A one-character box whose tag is the next boxCount value, autoboxed to Long. moveFocusToNext
	 * casts tags back with (Long), so the counter must stay a long.
	 */
	private EditText createCardEditText() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		InputFilter[] filters = {new InputFilter.LengthFilter(1)};
		EditText et = (EditText) inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_edit_no"), null);
		et.setFilters(filters);
		et.setTag(boxCount++);
		et.setOnFocusChangeListener(cardFocusListener);
		return et;
	}
	/**
	 * 获取卡号
	 */
	private void loadCardNumber() {
		// The card comes from the fragment arguments under "card". Its id must be a decimal
		// integer string, or Integer.parseInt throws NumberFormatException.
		CardNumRequest request = new CardNumRequest();
		CardInfo card = (CardInfo) getArguments().getSerializable("card");
		request.setCardId(Integer.parseInt(card.getCardId()));
		// The stored user id is preferred; the config's temporary id is used when the stored one
		// is null or empty.
		SdkPreferences pref = SdkPreferences.getInstance(activity);
		String userId = pref.getUserId();
		if (TextUtils.isEmpty(userId)) {
			request.setUserId(config.getTempUserId());
		} else {
			request.setUserId(userId);
		}
		new RequestCardNumTask(activity) {
			
			@Override
			protected void onStart() {
				super.onStart();
				showLoading(false);
			}
			
			@Override
			protected void onSuccess(CardNumResponse response) {
				super.onSuccess(response);
				hideLoading();
				if (response.isSuccess()) {
					// The mask is cut into groups of 4, and each '_' becomes an input box. Digits
					// seen before a box are first flushed into a label, and digits left at a
					// group's end become a trailing label. A '-' label with 8 px side margins
					// separates groups. Example: "12__34" gives the groups "12__" and "34", laid
					// out as [12][box][box][-][34].
					List<String> paddings = splitByLength(response.getCardMask(), 4);
					
					for (int i = 0; i < paddings.size(); i++) {
						String padding = paddings.get(i);
						final StringBuffer sb = new StringBuffer();
						for (int j = 0; j < padding.length(); j++) {
							char c = padding.charAt(j);
							if (c == '_') {
								TextView digit = createDigitView();
								final EditText et = createCardEditText();
								if (sb.length() > 0) {
									digit.setText(sb.toString());
									cardLayout.addView(digit);
								}
								// Clearing the buffer after each box means back-to-back boxes get
								// no empty label between them.
								sb.delete(0, sb.length());
								cardLayout.addView(et);
							} else {
								sb.append(c);
							}
						}
						if (sb.length() > 0) {
							TextView digit = createDigitView();
							digit.setText(sb.toString());
							cardLayout.addView(digit);
						}
						
						if (i + 1 != paddings.size()) {
							TextView tv = createDigitView();
							tv.setText("-");
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.leftMargin = 8;
							params.rightMargin = 8;
							tv.setLayoutParams(params);
							cardLayout.addView(tv);
						}
					}
					
					// Watchers are attached only after every box exists, so focus can move on to a
					// box that was created later.
					for (int i = 0; i < cardLayout.getChildCount(); i++) {
						final View child = cardLayout.getChildAt(i);
						if (child instanceof EditText) {
							EditText et = (EditText) child;
							et.addTextChangedListener(new TextWatcher() {
								
								@Override
								public void onTextChanged(CharSequence arg0, int arg1, int arg2,
										int arg3) {
								}
								
								@Override
								public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										int arg3) {
								}
								
								@Override
								public void afterTextChanged(Editable s) {
									moveFocusToNext(child, s.toString());
								}
							});
						}
					}
				} else {
					// On a failed lookup the message is toasted, even when empty, and the flow
					// ends; an empty message is also logged.
					String emsg = response.getMessage();
					if (TextUtils.isEmpty(emsg)) {
						LogEntry logEntry = new LogEntry(112);
						logEntry.addParam(LogParam.ExceptionMsg, "RequestRanCardNumTask empty msg");
						LogCollector.getInstance().addEntry(logEntry);
					}
					ToastUtils.makeText(activity, emsg, 0)
						.show();
					finishFlow();
				}
			}
			
			@Override
			protected void onError(NetworkException e) {
				// A network failure also ends the flow, because without the mask no input boxes
				// exist.
				super.onError(e);
				hideLoading();
				ToastUtils.makeText(activity,
						ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_no_connection"),
						0).show();
				finishFlow();
			}
			
		}.execute(request);
	}
	
	/**
	 * 输入后将焦点移到下一个卡号输入框
	 * @param cardView
	 * @param numString
	 */
	private void moveFocusToNext(View cardView, String numString) {
		// Empty text, such as after deleting a digit, leaves the focus where it is.
		if (TextUtils.isEmpty(numString)) {
			return;
		}
		// Scans the EditTexts in layout order, and the box after the one whose tag matches gets
		// focus. The last box has no successor, so focus stays on it. Example: with tags 0, 1 and
		// 2, typing in box 1 focuses box 2.
		long tag = (Long) cardView.getTag();
		boolean found = false;
		for (int i = 0; i < cardLayout.getChildCount(); i++) {
			View child = cardLayout.getChildAt(i);
			if (child instanceof EditText) {
				if (found) {
					child.requestFocus();
					return;
				}
				long childTag = (Long) child.getTag();
				if (tag == childTag) {
					found = true;
				}
			}
		}
	}
	
	/**
	 * Cuts text into consecutive pieces of len characters, with the last piece holding whatever
	 * remains. Example: "12__34" with len 4 takes "12__" at i=0; at i=4, 8 is not below 6, so it
	 * takes the rest, "34". Empty text yields an empty list.
	 */
	public static List<String> splitByLength(String text, int len) {
		List<String> strs = new ArrayList<String>();

		int numLen = len;
		int textLen = text.length();
		for (int i = 0; i < textLen; i += numLen) {
			String subs = null;
			if (i+numLen < textLen) {
				subs = text.substring(i, numLen+i);
			} else {
				subs = text.substring(i);
			}
			strs.add(subs);
		}
		return strs;
	}
	
	/**
	 * 发送找回密码请求
	 */
	private void submitRetrieve(String cardNumber) {
		final RetrievePwdRequest request = new RetrievePwdRequest();
		CardInfo card = (CardInfo) getArguments().getSerializable("card");
		
		// The card id is sent here as the raw string, whereas loadCardNumber parses it to an int.
		request.setCardId(card.getCardId());
		request.setCardNumber(cardNumber);
		SdkPreferences pref = SdkPreferences.getInstance(activity);
		String userId = pref.getUserId();
		// Same fallback as the card lookup: the stored user id, otherwise the config's temporary
		// id.
		if (TextUtils.isEmpty(userId)) {
			request.setUserId(config.getTempUserId());
		} else {
			request.setUserId(userId);
		}
		
		String pwd = pwdEdit.getText().toString();
		// The password is encrypted with the config key before it goes into the request. If
		// encryption throws, the failure is logged and no request is sent.
		try {
			pwd = CryptoUtil.encrypt(pwd, config
					.getEncryptKey());
		} catch (Exception e) {
			LogEntry logEntry = new LogEntry(112);
			logEntry.addParam(LogParam.ExceptionMsg, "startRetrievePwdTask security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(logEntry);
			e.printStackTrace();
			return;
		}
		request.setPassword(pwd);
		
		new RetrievePwdTask(activity) {
			
			@Override
			protected void onStart() {
				super.onStart();
				showLoading(false);
			}
			
			@Override
			protected void onSuccess(RetrievePwdResponse response) {
				super.onSuccess(response);
				hideLoading();
				// Success marks pwdChanged for the report and ends the flow.
				if (response.isSuccess()) {
					pwdChanged = true;
					ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_change_pwd_success"), 1).show();
					finishFlow();
				} else {
					// On refusal the flow stays open so the user can try again. A non-empty
					// message is shown in errorText and toasted; an empty one is only logged.
					String emsg = response.getMessage();
					if (TextUtils.isEmpty(emsg)) {
						LogEntry logEntry = new LogEntry(112);
						logEntry.addParam(LogParam.ExceptionMsg, "RetrievePwdTask empty msg");
						LogCollector.getInstance().addEntry(logEntry);
					} else {
						showError(emsg);
						ToastUtils.makeText(activity, response.getMessage(), 1).show();
					}
				}
			}
			
			@Override
			protected void onError(NetworkException e) {
				// A network error also keeps the screen open and shows the no-connection text both
				// as a toast and in errorText.
				super.onError(e);
				hideLoading();
				String emsg = getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_no_connection"));
				ToastUtils.makeText(activity, emsg, 1).show();
				showError(emsg);
			}
			
		}.execute(request);
	}
	
	
	private void showError(String msg) {
		// Once shown, errorText stays visible; no later step hides it.
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(msg);
	}
	
	private void finishFlow() {
		// Reports code 8 with no data, and does nothing when no listener is attached. The same
		// call covers a changed password, a failed lookup and a lookup network failure.
		if (flowListener != null) {
			flowListener.onFlowResult(8, null);
		}
	}
}
