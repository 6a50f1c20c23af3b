/*
 * Main user-center menu: seven image tiles sized from the screen and one reference bitmap, each
 * with a pressed background and a click route. Most taps push another fragment through the host's
 * addFragment with this screen's account values. The security tile opens a web page, and the
 * charge tile starts the top-up activity for a result. Account management opens directly for
 * temporary users; other users first go through validateAccount, which then opens the security
 * center with a status. The balance is fetched on the first view creation only.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

public class UserCenterFragment extends PayBaseFragment implements
		View.OnClickListener {

	private View rootView;
	private ImageView transactionIv;
	private ImageView chargeDetailIv;
	private ImageView manageAmountIv;
	private ImageView prineviaServiceIv;
	private ImageView questionIv;
	private ImageView securityIv;
	private ImageView chargeIv;
	/**
	 * A field of the fragment, not of its view, so recreating the view does not fetch the balance
	 * again.
	 */
	private boolean initialized = false;

	@Override
	public void onResume() {
		super.onResume();
		userCenter.setTitleText(userCenter.getResources().getString(
				ResourceUtils.getStringId(userCenter,
						"com_prinevia_paysdk_string_usercenterfragment_user_center")));
	}

	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(userCenter);
		if (v.equals(transactionIv)) {// 交易明细
			// Both history tiles open the same search screen and differ only in the final boolean:
			// false here, true for recharges.
			userCenter.addFragment(new TransactionSearchFragment(), cyUserId,
					amount, currency, false);
		} else if (v.equals(chargeDetailIv)) {// 充值明细
			userCenter.addFragment(new TransactionSearchFragment(), cyUserId,
					amount, currency, true);
		} else if (v.equals(prineviaServiceIv)) {// 客服
			userCenter.addFragment(new CustomServiceFragment(), cyUserId,
					amount, currency, false);
		} else if (v.equals(manageAmountIv)) { // 账户管理
			// Temporary users go straight to account management, and that is also the default when
			// nothing is stored; others wait for validateAccount.
			if(SdkPreferences.getInstance(getActivity()).isTempUser()){
				userCenter.addFragment(new ManageAccountFragment(), cyUserId,
						amount, currency, false);
			}else{
				validateAccount();
			}
		} else if (v.equals(questionIv)) {// 常见问题
			userCenter.addFragment(new FaqFragment(), cyUserId, amount,
					currency, false);
		} else if (v.equals(securityIv)) { // 安全保障
			Uri uri = Uri.parse("http://paysdk.example/partners/");
			// startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW for
			// this URI.
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (v.equals(chargeIv)) {
			openTopUp();
		}

	}

	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater
				.inflate(ResourceUtils.getLayoutId(userCenter,
						"com_prinevia_paysdk_layout_usercenter"), null);

		// initViews runs on every call because each inflation yields fresh views that need sizes
		// and listeners again.
		initViews();
		if (!initialized) {
			fetchUserInfo();
			initialized = true;
		}
		return rootView;

	}

	private void initViews() {
		transactionIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "transaction_iv"));
		chargeDetailIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "chargedetail_iv"));
		manageAmountIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "manage_amount_iv"));
		prineviaServiceIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "prinevia_service"));
		questionIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "question_iv"));
		securityIv = (ImageView) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "security_iv"));
		chargeIv = (ImageView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "charge_iv"));

		// Decoded only to read its size and recycled at once; it is the same drawable the
		// transaction tile uses as its background.
		Bitmap bitmap = BitmapFactory.decodeResource(
				getActivity().getResources(), ResourceUtils.getDrawableId(
						getActivity(), "com_cpay_paysdk_transaction_detail_up"));
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		bitmap.recycle();

		int originWidth = 1;
		int originHeight = 1;
		// Example: in landscape with a long side of 1920, the width is 1920*67/100 = 1286. A
		// 300x200 bitmap gives a height of 1286*200/300 = 857. Each tile is then 1286/3 = 428 by
		// 857/3 = 285. Every integer division truncates, and in portrait the short side is used
		// instead.
		if (userCenter.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			originWidth = userCenter.getLongSide() * 67 / 100;
		} else {
			originWidth = userCenter.getShortSide();
		}
		originHeight = originWidth * bitmapHeight / bitmapWidth;

		// Each tile gets its own LayoutParams object, one third of the computed width and height.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(originWidth / 3, originHeight / 3);
		transactionIv.setLayoutParams(lp1);
		chargeDetailIv.setLayoutParams(lp2);
		manageAmountIv.setLayoutParams(lp3);
		prineviaServiceIv.setLayoutParams(lp4);
		questionIv.setLayoutParams(lp5);
		securityIv.setLayoutParams(lp6);
		chargeIv.setLayoutParams(lp7);

		transactionIv.setBackgroundResource(ResourceUtils.getDrawableId(
				userCenter, "com_cpay_paysdk_transaction_detail_up"));
		// Each tile swaps to the pressed background on ACTION_DOWN and changes it back on up,
		// outside or cancel. Returning false leaves the event unconsumed, so the click listeners
		// set below still fire.
		transactionIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					transactionIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// The tile's own background replaces the pressed look.
					transactionIv.setBackgroundResource(ResourceUtils.getDrawableId(
							userCenter, "com_cpay_paysdk_transaction_detail_up"));
				}
				return false;
			}
		});
		chargeDetailIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chargeDetailIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Resource id 0 removes the background, unlike the transaction tile, which
					// gets its drawable back; the five tiles below do the same.
					chargeDetailIv.setBackgroundResource(0);
				}
				return false;
			}
		});
		manageAmountIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					manageAmountIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					manageAmountIv.setBackgroundResource(0);
				}
				return false;
			}
		});
		prineviaServiceIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prineviaServiceIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					prineviaServiceIv.setBackgroundResource(0);
				}
				return false;
			}
		});
		questionIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					questionIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					questionIv.setBackgroundResource(0);
				}
				return false;
			}
		});
		securityIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					securityIv.setBackgroundResource(ResourceUtils
							.getDrawableId(userCenter,
									"com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					securityIv.setBackgroundResource(0);
				}
				return false;
			}
		});
		chargeIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chargeIv.setBackgroundResource(ResourceUtils.getDrawableId(
							userCenter, "com_prinevia_paysdk_pressed_bg"));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					chargeIv.setBackgroundResource(0);
				}

				return false;
			}
		});

		// All seven tiles share onClick, which compares the tapped view with each field.
		transactionIv.setOnClickListener(this);
		chargeDetailIv.setOnClickListener(this);
		manageAmountIv.setOnClickListener(this);
		prineviaServiceIv.setOnClickListener(this);
		questionIv.setOnClickListener(this);
		securityIv.setOnClickListener(this);
		chargeIv.setOnClickListener(this);
	}

	private void openTopUp() {
		Intent intent = new Intent();
		intent.setClass(userCenter, TopUpFragmentActivity.class);
		// The top-up activity gets the action code, the current configuration orientation and the
		// order from the arguments; its result returns to the host activity under
		// REQUEST_TOP_UP_CODE.
		intent.putExtra("action_code", PrineVia.ACTION_CODE_TOPUP);
		intent.putExtra("orientation", userCenter.getResources()
				.getConfiguration().orientation);
		intent.putExtra("order", order);
		userCenter.startActivityForResult(intent, PrineVia.REQUEST_TOP_UP_CODE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key pops this screen and returns false.
		userCenter.popFragment();
		return false;
	}
	
	private void validateAccount() {
		ValidateRequest request = new ValidateRequest();
		// Sends the stored user id; showProgress and hideProgress bracket the call.
		request.setUserId(SdkPreferences
				.getInstance(getActivity()).getUserId());
		TopUpValidateTask task = new TopUpValidateTask(getActivity()) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onSuccess(ValidateResponse response) {
				super.onSuccess(response);
				hideProgress();
				if (response != null) {
					// Only code 242 is passed on as the status. Code 0, any other code, a null
					// response and a network error all open the security center with status 0, and
					// all but code 0 also show a toast.
					if (response.getCode() == 0) {
						openStatus(0);
					} else if (response.getCode() == 242) {
						openStatus(242);
					} else {
						ToastUtils.makeText(getActivity(),
								response.getMessage(), Toast.LENGTH_LONG)
								.show();
						openStatus(0);
					}
				} else {
					ToastUtils.makeText(getActivity(), "Valid faied",
							Toast.LENGTH_LONG).show();
					openStatus(0);
				}
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideProgress();
				openStatus(0);
				ToastUtils.makeText(getActivity(),
						"Valid faied", Toast.LENGTH_LONG).show();
			}
		};

		task.execute(request);
	}
	
	private void openStatus(final int status) {
		SecurityCenterFragment fragment = new SecurityCenterFragment();
		Bundle bundle = new Bundle();
		// The status goes under "status", and the host is told false for the mode.
		bundle.putInt("status", status);
		fragment.setArguments(bundle);
		userCenter.addFragment(fragment, cyUserId, amount, currency, false);
	}

}
