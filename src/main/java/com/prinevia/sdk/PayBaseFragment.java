/*
 * Base for the user-center payment screens. On attach it copies the order and account values from
 * the fragment arguments into protected fields, keeps the hosting activity as userCenter and
 * builds one loading dialog that subclasses toggle with showProgress and hideProgress.
 * fetchUserInfo asks the server for the balance and writes it into the activity's amount text.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

public abstract class PayBaseFragment extends Fragment {
    protected UserCenterActivity userCenter;
    private LoadingDialog pd;
    protected String amount;
    protected String currency;
    protected String cyUserId;
    protected boolean isTemp;
    protected Order order;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments must be non-null here, or the first getString throws; missing keys leave
        // the strings null and isTemp false.
        Bundle bundle = getArguments();
        amount = bundle.getString("amount");
        currency = bundle.getString("currency");
        cyUserId = bundle.getString("cyuserid");
        order = (Order) bundle.getSerializable("order");
        isTemp = bundle.getBoolean("istemp");
		// A host that is not a UserCenterActivity makes this cast throw ClassCastException.
		userCenter = (UserCenterActivity) getActivity();
		pd = new LoadingDialog(userCenter, "Loading...");
        pd.setCancelable(false);
    }

    protected void showProgress() {
        // Before onAttach has built pd, both helpers do nothing.
        if (null != pd) {
            pd.show();
        }
    }

	protected void hideProgress() {
		if (null != pd) {
			pd.dismiss();
		}
	}

	/**
	 * 子类必须覆盖此方法，处理按键事件
	 * 
	 * @return boolean
	 */
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void fetchUserInfo() {

		BalanceRequest balanceRequest = new BalanceRequest();
		// This local hides the cyUserId field, so the stored id is used instead; an empty id ends
		// the call with no request and no dialog.
		String cyUserId = SdkPreferences.getInstance(userCenter).getUserId();
		if (TextUtils.isEmpty(cyUserId)) {
			return;
		}
		balanceRequest.setCyUserId(cyUserId);
		UserInfoTask task = new UserInfoTask(userCenter) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onSuccess(AmountHolder response) {
				super.onSuccess(response);
				hideProgress();
				if (null == userCenter) {
					return;
				}
				// The count is shown as its decimal string.
				userCenter.setAmountText(response.getCount() + "");
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideProgress();
			}
		};
		task.execute(balanceRequest);
	}
}
