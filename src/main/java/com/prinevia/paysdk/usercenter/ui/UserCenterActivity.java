package com.prinevia.paysdk.usercenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.ManageAccountFragment;
import com.prinevia.sdk.PayBaseFragment;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ToastUtils;
import com.prinevia.sdk.UserCenterFragment;

/**
 * The user centre: its menu (mode 0) or the log-in screen alone (mode 1), each screen a fragment
 * on a back stack under one header.
 */
public class UserCenterActivity extends FragmentActivity {

	private int longSide;
	private int shortSide;

	public static void startUserCenter(Activity host, String pubKey, String cyUserId, String userName, int mode,
			String country, String email, String phone, Order order) {
		Intent intent = new Intent(host, UserCenterActivity.class);
		intent.putExtra("pubkey", pubKey);
		intent.putExtra("cyuserid", cyUserId);
		intent.putExtra("username", userName);
		intent.putExtra("action_login", mode);
		intent.putExtra("country", country);
		intent.putExtra("email", email);
		intent.putExtra("phone", phone);
		intent.putExtra("order", order);
		intent.putExtra("orientation", host.getResources().getConfiguration().orientation);
		host.startActivityForResult(intent, PrineVia.REQUEST_USER_CENTER_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		setRequestedOrientation(orientation == Configuration.ORIENTATION_PORTRAIT
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_usercenter_container"));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		longSide = Math.max(dm.widthPixels, dm.heightPixels);
		shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		String userName = getIntent().getStringExtra("username");
		setUserNameText(userName == null || userName.length() == 0
				? SdkPreferences.getInstance(this).getUserName() : userName);
		findViewById(ResourceUtils.getId(this, "back_linear")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(100, null);
			}
		});
		findViewById(ResourceUtils.getId(this, "home_layout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		if (savedInstanceState == null) {
			Order order = (Order) getIntent().getSerializableExtra("order");
			PayBaseFragment root = getIntent().getIntExtra("action_login", 0) == 1
					? new ManageAccountFragment() : new UserCenterFragment();
			addFragment(root, getIntent().getStringExtra("cyuserid"), String.valueOf(order.getAmount()),
					order.getCurrency(), false);
		}
	}

	/** Shows the fragment on top, its arguments merged with the user centre's. */
	public void addFragment(PayBaseFragment fragment, String cyUserId, String amount, String currency,
			boolean isCharge) {
		Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
		args.putString("cyuserid", cyUserId);
		args.putString("amount", amount);
		args.putString("currency", currency);
		args.putBoolean("ischarge", isCharge);
		args.putSerializable("order", getIntent().getSerializableExtra("order"));
		args.putBoolean("istemp", SdkPreferences.getInstance(this).isTempUser());
		args.putString("country", getIntent().getStringExtra("country"));
		args.putString("pubkey", getIntent().getStringExtra("pubkey"));
		args.putInt("action_login", getIntent().getIntExtra("action_login", 0));
		if (fragment.getArguments() == null) {
			fragment.setArguments(args);
		}
		getSupportFragmentManager().beginTransaction()
				.replace(ResourceUtils.getId(this, "usercenter_container"), fragment)
				.addToBackStack(null).commitAllowingStateLoss();
	}

	/** Goes back one screen; leaving the first screen closes the user centre. */
	public void popFragment() {
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	private PayBaseFragment topFragment() {
		Fragment top = getSupportFragmentManager().findFragmentById(ResourceUtils.getId(this, "usercenter_container"));
		return top instanceof PayBaseFragment ? (PayBaseFragment) top : null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 100) {
			PayBaseFragment top = topFragment();
			if (top != null) {
				top.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PrineVia.REQUEST_TOP_UP_CODE && resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
			PaymentResult result = (PaymentResult) data.getSerializableExtra("result");
			String text = result != null && result.getPaymentState() != PaymentState.STATUS_PROCESSING
					? "com_prinevia_paysdk_recharge_successful" : "com_prinevia_paysdk_recharge_processing";
			ToastUtils.makeText(this, ResourceUtils.getStringId(this, text), Toast.LENGTH_SHORT).show();
			PayBaseFragment top = topFragment();
			if (top != null) {
				top.fetchUserInfo();
			}
		}
	}

	private void setText(String id, String text) {
		((TextView) findViewById(ResourceUtils.getId(this, id))).setText(text);
	}

	public void setTitleText(String title) {
		setText("title_tv", title);
	}

	public void setAmountText(String amount) {
		setText("com_prinevia_paysdk_amount", amount);
	}

	public void setUserNameText(String userName) {
		setText("com_prinevia_paysdk_user_name", userName);
	}

	public int getLongSide() {
		return longSide;
	}

	public int getShortSide() {
		return shortSide;
	}

	public int getReservedOffset() {
		return (int) (shortSide * 0.1);
	}
}
