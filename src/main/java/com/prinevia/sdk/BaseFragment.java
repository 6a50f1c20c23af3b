package com.prinevia.sdk;

import android.app.Activity;

/** A flow step that can close itself. */
public abstract class BaseFragment extends BackKeyHandler {

	protected Activity activity;
	protected AppConfig config;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		config = new AppConfig(activity);
	}

	/** Removes this step without popping the back stack. */
	public void finish() {
		if (isAdded()) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
