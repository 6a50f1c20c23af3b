/*
 * Shows the details of one transaction handed over in the fragment's arguments. onAttach reads the
 * item under "searchresult" along with amount, currency and user id strings, and onCreateView
 * fills the order id, formatted amount with currency, state, payment time, goods name and app name
 * from that item. A received-token row appears only when the item's total tokens exceed its base
 * tokens. Any key event passed to onKeyDown pops the fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

public class TransactionDetailFragment extends PayBaseFragment {

	private TransactionItem searchResult;
	private View rootView;

	private TextView orderIdTv;
	private TextView paymentAmountTv;
	private TextView paymentStateTv;
	private TextView paymentTimeTv;
	private TextView receivedTokenTv;

	private TextView goodsNameTv;
	private TextView appNameTv;

	private RelativeLayout rtokenRel;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a UserCenterActivity or this cast throws ClassCastException.
		userCenter = (UserCenterActivity) getActivity();
		// The argument must hold a TransactionItem under "searchresult"; onCreateView reads all
		// its fields from it.
		searchResult = (TransactionItem) getArguments().get("searchresult");
		amount = getArguments().getString("amount");
		currency = getArguments().getString("currency");
		cyUserId = getArguments().getString("cyuserid");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater
				.inflate(
						ResourceUtils.getLayoutId(getActivity(),
								"com_prinevia_paysdk_layout_transaction_search_detail"),
						null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);

		orderIdTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "orderid_tv"));
		paymentAmountTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "paymentamount_tv"));
		paymentStateTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "paymentstate_tv"));
		paymentTimeTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "paymenttime_tv"));

		goodsNameTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				userCenter, "goodsname_tv"));
		appNameTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				userCenter, "appname_tv"));
		receivedTokenTv = (TextView) rootView.findViewById(ResourceUtils.getId(
				userCenter, "received_token"));
		rtokenRel = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(
				userCenter, "rtoken_rel"));

		// The row starts hidden so that only a positive token difference below reveals it.
		rtokenRel.setVisibility(View.GONE);

		orderIdTv.setText(searchResult.getOrderId());
		// A non-numeric amount string makes Double.parseDouble throw NumberFormatException before
		// the view is returned.
		paymentAmountTv.setText(Utils.FormatAmount(Double.parseDouble(searchResult.getAmount()))
				+ " " + searchResult.getCurrency());
		paymentStateTv.setText(searchResult.getState());
		paymentTimeTv.setText(searchResult.getPaymentTime());
		goodsNameTv.setText(searchResult.getGoodsName());
		appNameTv.setText(searchResult.getAppName());
		// The received-token row is shown only when tokens were actually received
		int rtoken = Integer.parseInt(searchResult.getTotalTokens())
				- Integer.parseInt(searchResult.getBaseTokens());
		// Integer.parseInt throws on non-integer token strings; totals of "15" and base "10" show
		// 5, while equal values leave the row hidden.
		if (rtoken > 0) {
			rtokenRel.setVisibility(View.VISIBLE);
			receivedTokenTv.setText(rtoken + "");

		}

		return rootView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 100 and every other key both pop the fragment and return false, so back always
		// leaves this screen.
		if (keyCode == 100) {
			userCenter.popFragment();
			return false;
		}

		userCenter.popFragment();

		return false;
	}

}
