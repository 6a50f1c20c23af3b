package com.prinevia.sdk;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/** A dialog of the payment flow; hostActivity is the activity it is attached to. */
public class BaseDialogFragment extends DialogFragment {

	protected FragmentActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = (FragmentActivity) activity;
	}
}
