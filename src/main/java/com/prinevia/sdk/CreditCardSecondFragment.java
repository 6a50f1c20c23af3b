/*
 * Screen for paying with a card the user has already saved. When its activity is created it shows
 * the order details and fetches the saved cards, then lists them in a spinner as masked aliases;
 * paying uses the selected card, and a password is required only while the password area is shown.
 * The cards list, selectedCard and cardAdapter are set by loadCards and the spinner listener. They
 * are read by the pay, unbind and delete handlers, so spinner positions must match list indexes.
 * Moves to other steps go through flowListener.onFlowResult with numeric codes. Touching a row's
 * delete icon posts a delayed message to DeleteCardHandler, which opens a password dialog; that
 * dialog unbinds the card and reloads the list.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardSecondFragment extends CreditCardPaymentFragment {

	protected CreditCardFragmentActivity activity;
	private View addCardView;
	private Dialog unbindDialog;
	private EditText passwordInput;
	private ArrayAdapter<String> cardAdapter;
	private TextView errorText;
	private ArrayList<CardInfo> cards;
	private Button payButton;
	private Spinner cardSpinner;
	/**
	 * Null until the spinner reports a selection, and reset to null in onDestroyView; selectCard
	 * does nothing while it is null.
	 */
	private CardInfo selectedCard;
	private View cardSelectionLayout;
	private TextView forgotPwdView;
	private View pwdArea;
	/**
	 * enterTime is set in onCreateView and queryTime in reportStats; both are sent as epoch
	 * milliseconds in the stats entry.
	 */
	private long enterTime;
	private long queryTime;
	private LinearLayout titleLayout;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the inherited context rather than the argument, so the host must be a
		// CreditCardFragmentActivity or this throws ClassCastException.
		this.activity = (CreditCardFragmentActivity) context;
	}

	@Override
	protected void onPaymentResponse(PaymentStatusResponse res) {
		// A null response changes nothing. Code 228 reveals the password area, so the next
		// submission requires a password. Any non-empty message is shown both inline and as a
		// toast.
		if (res != null) {
			if (res.getCode() == 228) {
				pwdArea.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(res.getMsg())) {
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(res.getMsg());
				Toast.makeText(context, res.getMsg(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean checkPasswordInput() {
		// Passes at once when the password area is hidden. Otherwise it fails only for empty
		// input, shaking the field; the content itself is not checked.
		if (pwdArea.getVisibility() != View.VISIBLE)
			return true;

		boolean isValid = true;
		Animation shakeAnim = AnimationUtils.loadAnimation(context,
				ResourceUtils.getAnimId(context, "com_prinevia_paysdk_shake"));
		if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			passwordInput.startAnimation(shakeAnim);
			isValid = false;
		}
		return isValid;
	}

	@Override
	public boolean onBackPressed() {
		// Reports USER_CANCELED under flow code 9 only while a listener exists and the fragment is
		// resumed, returning true then and false otherwise.
		if (flowListener != null && isResumed()) {
			Intent data = new Intent();
			data.putExtra("ec", PaymentErrorCode.USER_CANCELED);
			flowListener.onFlowResult(9, data);
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(
				ResourceUtils.getLayoutId(context,
						"com_prinevia_paysdk_credit_card_second"), null);
		activity.setTitle(getResources().getString(ResourceUtils.getStringId(activity,"com_prinevia_paysdk_cc_payment_tip")));
		initViews(view);
		// Starts the stats window: every newly created view resets the enter time and begins
		// counting submissions from zero.
		enterTime = System.currentTimeMillis();
		submitCount = 0;
		return view;
	}

	private void unbindCard(final int position, String password) {
		// The card is looked up by position in cards, so this index must still match the spinner
		// order that showCards built.
		final String cardId = cards.get(position).getCardId();
		final UnbindCardRequest req = new UnbindCardRequest();
		String cyUserId = SdkPreferences.getInstance(context).getUserId();
		// With no stored user id, the default id from AppConfig is used; loadCards uses the same
		// fallback.
		if (TextUtils.isEmpty(cyUserId)) {
			req.setCyUserId(AppConfig.getDefaultUserId());
		} else {
			req.setCyUserId(cyUserId);
		}
		req.setCardId(cardId);
		try {
			// 对解绑的密码进行加密
			password = CryptoUtil.encrypt(password, AppConfig.getEncryptKey());
		} catch (Exception e) {
			// 记录解绑卡密码加密异常
			LogEntry entry = new LogEntry(111);
			entry.addParam(LogParam.ExceptionMsg,
					"startUnBindCardTask security exception:" + e.getMessage());
			LogCollector.getInstance().addEntry(entry);
			e.printStackTrace();
			// If encryption fails, entry 111 is logged and no request is sent; the dialog stays
			// open.
			return;
		}
		req.setPassword(password);

		// The task's callbacks run against the dialog stored in unbindDialog, so showUnbindDialog
		// must have created it first.
		new UnbindCardTask(context) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading(false);
			}

			@Override
			protected void onSuccess(UnbindCardResponse res) {
				super.onSuccess(res);
				hideLoading();
				if (res != null && res.isSuccess()) {
					// The label must be built exactly as showCards builds it, or remove finds no
					// matching item.
					cardAdapter.remove("**** **** **** "
							+ cards.get(position).getCardAlias());
					unbindDialog.dismiss();
					// Reloading from the server rebuilds both cards and the adapter, so the local
					// removal only changes what is shown until the reply arrives.
					loadCards();
				} else if (res != null && !TextUtils.isEmpty(res.getMsg())) {
					Toast.makeText(context, res.getMsg(), Toast.LENGTH_LONG)
							.show();
					TextView errMsg = (TextView) unbindDialog
							.findViewById(ResourceUtils.getId(context,
									"com_prinevia_paysdk_text_errmsg"));
					errMsg.setVisibility(View.VISIBLE);
					errMsg.setText(res.getMsg());
				}
			}

			@Override
			protected void onError(NetworkException error) {
				super.onError(error);
				Toast.makeText(
						context,
						ResourceUtils.getStringId(context,
								"com_mobogenie_paysdk_no_connection"),
						Toast.LENGTH_LONG).show();
				hideLoading();
				// After a network error the dialog stays open, and the list is fetched again.
				loadCards();
			}
		}.execute(req);
	}

	private void showUnbindDialog(final int position) {
		// A new dialog is built on every call and stored in unbindDialog, replacing any earlier
		// one.
		unbindDialog = new Dialog(context, ResourceUtils.getStyleId(context,
				"com_mobogenie_paysdk_dialog_payment_channels"));
		unbindDialog.setContentView(ResourceUtils.getLayoutId(context,
				"com_prinevia_paysdk_makesure_dialog"));
		TextView sureUnbind = (TextView) unbindDialog
				.findViewById(ResourceUtils.getId(context,
						"com_prinevia_paysdk_text"));
		// The message is the unbind tip formatted with the card alias, followed by the password
		// prompt.
		String msg = String
				.format(getString(ResourceUtils.getStringId(context,
						"com_prinevia_paysdk_unbind_card_tip")),
						cards.get(position).getCardAlias());

		String enterPwd = getString(ResourceUtils.getStringId(context,
				"com_prinevia_paysdk_enter_pwd_tip"));
		sureUnbind.setText(msg + " " + enterPwd);
		final EditText passwordEdit = (EditText) unbindDialog
				.findViewById(ResourceUtils.getId(context,
						"com_prinevia_paysdk_edit_pwd"));
		passwordEdit.setVisibility(View.VISIBLE);

		Button btnConfirm = (Button) unbindDialog.findViewById(ResourceUtils
				.getId(context, "com_mobogenie_mimo_btn_ok"));
		Button btnCancel = (Button) unbindDialog.findViewById(ResourceUtils
				.getId(context, "com_mobogenie_mimo_btn_cancel"));

		// The cancel button is relabelled with the forgot-password text; its click closes the
		// dialog and sends selectedCard onward, which may differ from the card at position.
		btnCancel.setText(ResourceUtils.getStringId(context,
				"com_prinevia_paysdk_string_forgot_pwd"));
		unbindDialog.show();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty password shakes the field and keeps the dialog open. Otherwise the raw
				// text goes to unbindCard, which encrypts it.
				if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
					Animation shakeAnim = AnimationUtils.loadAnimation(context,
							ResourceUtils.getAnimId(context,
									"com_prinevia_paysdk_shake"));
					passwordEdit.startAnimation(shakeAnim);
				} else
					unbindCard(position, passwordEdit.getText().toString());
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				unbindDialog.dismiss();
				selectCard();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views updated by loadCards's callbacks are already
		// bound.
		fillOrderInfo();
		loadCards();
	}

	private void fillOrderInfo() {
		activity.setAmount(Utils.FormatAmount(price.getAmount()));
		activity.setCurrency(price.getCurrency());
		activity.setProductName(paymentOrder.getProductName());
		String cyUserName = SdkPreferences.getInstance(context).getUserName();
		// The user name is set only when one is stored; otherwise the activity keeps its current
		// value.
		if (!TextUtils.isEmpty(cyUserName)) {
			activity.setUserName(cyUserName);
		}
	}

	private void showCards(ArrayList<CardInfo> data) {
		// Builds one masked label per card in list order, so spinner position i matches data index
		// i. A new adapter replaces the old one on every call.
		ArrayList<String> items = new ArrayList<String>();
		Iterator<CardInfo> it = data.iterator();
		while (it.hasNext()) {
			CardInfo cc = it.next();
			items.add("**** **** **** " + cc.getCardAlias());
		}
		cardAdapter = new ArrayAdapter<String>(context, ResourceUtils.getLayoutId(
				context, "com_prinevia_paysdk_cc_checked_text"), items) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled, so the label, the delete icon's tag and its listener are
				// reset each time a row is bound; a reused row then reports its new position.
				if (convertView == null) {
					convertView = context.getLayoutInflater().inflate(
							ResourceUtils.getLayoutId(context,
									"com_prinevia_paysdk_cc_spinner_item"), parent,
							false);
				}
				TextView label = (TextView) convertView.findViewById(ResourceUtils.getId(context,
						"com_prinevia_paysdk_cc_label"));
				label.setText(getItem(position));
				ImageView delImageView = (ImageView) convertView
						.findViewById(ResourceUtils.getId(context,
								"com_prinevia_paysdk_cc_del"));

				delImageView.setTag(position);
				delImageView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent arg1) {
						int position = (Integer) v.getTag();
						// The position is checked again because cards may have been cleared or
						// replaced since the row was bound. Returning false does not consume the
						// touch, and the message reaches DeleteCardHandler 200 ms later.
						if (null != cards && position < cards.size()) {
							Message msg = handler.obtainMessage();
							msg.arg1 = position;
							msg.what = 0;
							handler.sendMessageDelayed(msg, 200);
						}
						return false;
					}
				});
				return convertView;
			}
		};
		cardSpinner.setAdapter(cardAdapter);
	}

	/**
	 * Used by the delete listeners; onDestroyView removes its queued what-0 messages.
	 */
	private DeleteCardHandler handler = new DeleteCardHandler(this);

	/**
	 * Holds the fragment only through a WeakReference. A what-0 message opens the unbind dialog
	 * for the card index in arg1.
	 */
	static class DeleteCardHandler extends Handler {
		WeakReference<CreditCardSecondFragment> activityRef;

		DeleteCardHandler(CreditCardSecondFragment activity) {
			activityRef = new WeakReference<CreditCardSecondFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int position = msg.arg1;
				activityRef.get().showUnbindDialog(position);
				break;
			}
		}
	}

	private void initViews(View view) {
		// The title bar height is 6.25% of the stored screen height; for example, 1920 px gives
		// 120 px.
		int height = (int) (0.0625 * PrineViaMainActivity.screenHeight);
		titleLayout = (LinearLayout) view.findViewById(ResourceUtils.getId(context, "title_linear"));
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		titleLayout.setLayoutParams(layoutParam);
		cardSelectionLayout = view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_paysdk_card_selection_layout"));
		addCardView = view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_paysdk_add_cc"));
		passwordInput = (EditText) view.findViewById(ResourceUtils.getId(
				context, "com_prinevia_paysdk_pwd"));

		payButton = (Button) view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_paysdk_buy"));
		forgotPwdView = (TextView) view.findViewById(ResourceUtils.getId(
				context, "com_prinevia_paysdk_forgot_pwd"));
		cardSpinner = (Spinner) view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_prinevia_paysdk_spinner"));
		pwdArea = view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_paysdk_pwd_area"));
		errorText = (TextView) view.findViewById(ResourceUtils.getId(context,
				"com_prinevia_paysdk_text_errmsg"));

		cardSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// Indexes cards by spinner position. Unbound cards hide the password area
						// and bound ones show it, which decides both whether checkPasswordInput
						// asks for a password and whether startPayment sends one.
						selectedCard = cards.get(pos);
						if (!selectedCard.isBound()) {
							pwdArea.setVisibility(View.GONE);
						} else {
							pwdArea.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		payButton.setOnClickListener(payListener);
		addCardView.setOnClickListener(addCardListener);
		forgotPwdView.setOnClickListener(forgotPwdListener);
	}

	private View.OnClickListener forgotPwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectCard();
		}
	};

	private void selectCard() {
		// Passes the selected card to the flow under code 3, and does nothing until a card has
		// been selected.
		if (selectedCard == null) {
			return;
		}
		if (flowListener != null) {
			Intent data = new Intent();
			data.putExtra("card", selectedCard);
			flowListener.onFlowResult(3, data);
		}
	}

	private View.OnClickListener addCardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openCardAddPage(false);
		}
	};

	private void openCardAddPage(boolean isFromSecond) {
		// Sends flow code 4. The flag is true when the page opens by itself (an empty list or a
		// load error) and false from the add-card button; show_login is always false.
		if (flowListener != null) {
			Intent data = new Intent();
			data.putExtra("from_second", isFromSecond);
			data.putExtra("show_login", false);
			flowListener.onFlowResult(4, data);
		}
	}

	private View.OnClickListener payListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every click is counted, even one that only reloads cards. With no cards loaded, a
			// click fetches the list again instead of paying.
			submitCount++;
			if (null == cards || cards.size() <= 0) {
				loadCards();
			} else {
				if (!checkPasswordInput())
					return;
				startPayment();
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// a delete touch that has not opened its dialog yet has no card list left to open it for
		handler.removeMessages(0);
		if (cards != null) {
			cards.clear();
			cards = null;
		}
		selectedCard = null;
		reportStats();
	}

	@Override
	protected void reportStats() {
		// Logs entry 109 with the enter time, query time, paymentSubmitted, the ep flag and the
		// submit count.
		queryTime = System.currentTimeMillis();

		// ep is true when the visible password field is empty, or when the area is hidden and
		// nothing was submitted. For example, a hidden area with submitCount 2 gives false.
		boolean isPwdFirst = false;
		if (pwdArea.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(passwordInput.getText().toString())) {
				isPwdFirst = true;
			}
		} else {
			if (submitCount <= 0) {
				isPwdFirst = true;
			}
		}

		LogEntry e = new LogEntry(109);
		JSONObject extra = new JSONObject();
		try {
			extra.put("et", enterTime);
			extra.put("qt", queryTime);
			extra.put("st", paymentSubmitted);
			extra.put("ep", isPwdFirst);
			extra.put("rt", submitCount);
		} catch (JSONException je) {
			je.printStackTrace();
		}

		String extraMsg = extra.toString();
		e.addParam(LogParam.ExtraMsg, extraMsg);
		LogCollector.getInstance().addEntry(e);
	}

	public void startPayment() {
		BrainTreePayRequest request = new BrainTreePayRequest();
		// Builds a type-2 payment. A password is set only while the password area is visible; an
		// empty one is set as it is, and getHttpParams then leaves it out.
		request.setType(2);
		if (pwdArea.getVisibility() == View.VISIBLE) {
			String pwd = passwordInput.getText().toString();
			if (!TextUtils.isEmpty(pwd)) {
				try {
					// 对卡支付密码进行加密
					pwd = CryptoUtil.encrypt(pwd, AppConfig.getEncryptKey());
				} catch (Exception e) {
					// 记录卡支付密码加密异常
					LogEntry entry = new LogEntry(109);
					entry.addParam(
							LogParam.ExceptionMsg,
							"CreditCardSecondFragment startPayment security exception:"
									+ e.getMessage());
					LogCollector.getInstance().addEntry(entry);
					e.printStackTrace();
					// If encryption fails, entry 109 is logged and nothing is submitted.
					return;
				}
			}
			request.setPassword(pwd);
		}
		// Reads selectedCard, so a card must already have been selected through the spinner.
		request.setCardId(selectedCard.getCardId());
		request.setChannelId(channel.getChannelId());
		request.setSerialId(trace.getSerialId());
		request.setAmount(trace.getAmount());
		request.setCurrency(trace.getCurrency());

		submitPayment(request);
	}

	private void loadCards() {
		// Fetches the saved cards for the stored user id, or for AppConfig's default id when none
		// is stored.
		BrainTreeCardsRequest request = new BrainTreeCardsRequest();
		String userId = SdkPreferences.getInstance(context).getUserId();
		if (TextUtils.isEmpty(userId)) {
			request.setCyUserId(AppConfig.getDefaultUserId());
		} else {
			request.setCyUserId(userId);
		}
		new CardListTask(context) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading(false);
			}

			@Override
			protected void onSuccess(CardListResponse result) {
				super.onSuccess(result);
				hideLoading();
				ArrayList<CardInfo> cards = result.getCards();
				// An empty successful list hides the password area and jumps to the add-card page.
				// A non-empty one reveals the selection views, relabels the pay button and
				// replaces both cards and the adapter.
				if (result.isSuccess()) {
					if (cards.size() <= 0) {
						pwdArea.setVisibility(View.GONE);
						openCardAddPage(true);
					} else {
						cardSelectionLayout.setVisibility(View.VISIBLE);
						addCardView.setVisibility(View.VISIBLE);
						payButton.setText(ResourceUtils.getStringId(context,
								"com_prinevia_paysdk_goto_pay"));
						// The field, not the local list, is what the spinner, delete and unbind
						// handlers index, and it is replaced only here.
						CreditCardSecondFragment.this.cards = cards;
						showCards(CreditCardSecondFragment.this.cards);
					}
				} else {
					showLoadCardsError();
				}
			}

			@Override
			protected void onError(NetworkException error) {
				super.onError(error);
				hideLoading();
				showLoadCardsError();
			}
		}.execute(request);
	}

	private void showLoadCardsError() {
		// Shows an error toast, relabels the pay button as retry, and moves to the add-card page.
		Toast.makeText(context,
				ResourceUtils.getStringId(context,
						"com_prinevia_paysdk_request_bounds_card_err"),
				Toast.LENGTH_LONG).show();
		payButton.setText(ResourceUtils.getStringId(context,
				"com_prinevia_paysdk_retry"));
		openCardAddPage(true);
	}

}
