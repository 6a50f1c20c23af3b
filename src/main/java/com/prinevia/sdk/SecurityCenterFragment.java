/*
 * Runs the security center screen: three icons on a main panel lead to binding an email,
 * recovering a password and changing a password. Each choice builds a form panel and swaps it into
 * the container through showView, and currentView records which panel is showing. Binding and
 * recovery both send a validation request first, and its result code picks the form: 0 opens the
 * bind form and 242 opens the recovery form with the username and email from the response. Every
 * network task shows progress when it starts and hides it when it finishes; code 0 from the bind,
 * recovery or update call returns to the main panel. The back key returns to the main panel first
 * and leaves the fragment only from there.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

public class SecurityCenterFragment extends PayBaseFragment implements
		View.OnClickListener, View.OnTouchListener {

	private View rootView;
	private EditText oldPassword;
	private EditText newPassword;
	private EditText reenterPassword;

	private TextView forgetTv;
	private EditText emailEdt;
	private EditText passwordEdt;
	private Button updateBtn;
	private Button bindBtn;

	private RelativeLayout bindRel;
	private RelativeLayout findRel;
	private RelativeLayout changeRel;

	private ImageView bindEmailView;
	private ImageView findPwdView;
	private ImageView resetPwdView;

	private LinearLayout centerMain;
	private LinearLayout container;
	private View currentView;

	private TextView findUsernameTv;
	private TextView emailTv;
	private TextView noticeTv;
	private Button findPwdBtn;

	int status = 0;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// getArguments() must be non-null here or this throws; Bundle.getInt gives 0 when "status"
		// is absent.
		status = getArguments().getInt("status");

	}

	int pendingAction = 0;
	private Animation shakeAnim = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater
				.inflate(
						ResourceUtils.getLayoutId(getActivity(),
								"com_prinevia_paysdk_layout_transaction_security_center"),
						null);

		centerMain = (LinearLayout) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "center_main"));
		// The main panel is the starting panel, so the first back press leaves the fragment at
		// once.
		currentView = centerMain;

		shakeAnim = AnimationUtils.loadAnimation(getActivity(),
				ResourceUtils.getAnimId(getActivity(), "com_prinevia_paysdk_shake"));

		bindRel = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "bind_rel"));
		bindRel.setVisibility(View.INVISIBLE);
		findRel = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "find_rel"));
		changeRel = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "change_rel"));
		bindEmailView = (ImageView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "bind_email"));
		findPwdView = (ImageView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "find_pwd"));
		resetPwdView = (ImageView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "reset_pwd"));
		this.container = (LinearLayout) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "mcontainer"));
		bindEmailView.setOnClickListener(this);
		findPwdView.setOnClickListener(this);
		resetPwdView.setOnClickListener(this);
		bindEmailView.setOnTouchListener(this);
		findPwdView.setOnTouchListener(this);
		resetPwdView.setOnTouchListener(this);

		// The bitmap is decoded only to read its width and height for the icon sizes below, then
		// recycled straight away.
		Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(),
				ResourceUtils.getDrawableId(getActivity(), "com_prinevia_paysdk_bind_email"));
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		bmp.recycle();
		bmp = null;

		// In landscape the icons share 67% of the long side, otherwise the full short side
		int width = 0;
		if (userCenter.getRequestedOrientation() == 0) {
			// The multiplication happens before the division so the fraction is dropped only once:
			// a long side of 1920 gives 128640 / 100 = 1286.
			width = userCenter.getLongSide() * 67 / 100;
		} else
			width = userCenter.getShortSide();

		// Each icon takes a third of the width and keeps the bitmap's aspect ratio
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				width / 3, width * bmpHeight / (bmpWidth * 3));
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				width / 3, width * bmpHeight / (bmpWidth * 3));
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				width / 3, width * bmpHeight / (bmpWidth * 3));
		// All three icons get the same size: for a width of 1080 and a 200 x 150 bitmap, each is
		// 1080 / 3 = 360 wide and 1080 * 150 / 600 = 270 tall, with integer division truncating.
		bindEmailView.setLayoutParams(params1);
		findPwdView.setLayoutParams(params2);
		resetPwdView.setLayoutParams(params3);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		userCenter.setTitleText("Security Center");
		Log.i("dsy", userCenter.getReservedOffset() + "");
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any branch, so it does not stay open over the panel that
		// may replace the current one.
		Utils.hideSoftInput(userCenter);
		// Clicks come from the main icons and from buttons on panels built later; until a panel is
		// built its button field is null, and v.equals(null) is false, so that branch is skipped.
		if (v.equals(bindEmailView)) {
			requestValidate(0);

		} else if (v.equals(findPwdView)) {
			requestValidate(1);

		} else if (v.equals(resetPwdView)) {
			showUpdatePasswordView();

		} else if (v.equals(bindBtn)) {
			submitBindEmail();

		}

		else if (v.equals(findPwdBtn)) {
			// The address comes from the recovery panel's text view, which showFindPasswordView
			// filled from the validation response.
			String email = emailTv.getText().toString();
			FindPasswordTask task = new FindPasswordTask(getActivity()) {
				@Override
				protected void onStart() {
					super.onStart();
					showProgress();
				}

				@Override
				protected void onSuccess(FindPasswordResponse response) {
					super.onSuccess(response);

					hideProgress();
					// Code 0 means the email went out: toast and return to the main panel; any
					// other code shows the server's message and keeps the recovery panel open.
					if (response.getCode() == 0) {

						Toast.makeText(
								getActivity(),
								userCenter
										.getResources()
										.getString(
												ResourceUtils
														.getStringId(userCenter,
																"com_prinevia_paysdk_string_securityfragment_emailsended_toast")),
								Toast.LENGTH_LONG).show();
						showView(centerMain);

					} else {
						Toast.makeText(getActivity(), response.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}

				@Override
				protected void onError(NetworkException e) {
					super.onError(e);

					// A network error only hides the progress indicator and shows no message.
					hideProgress();
				}

			};
			FindPasswordRequest req = new FindPasswordRequest();
			req.setUserId(SdkPreferences.getInstance(getActivity()).getUserId());
			req.setEmail(email);

			task.execute(req);
		} else if (v.equals(updateBtn)) {

			// The username comes from stored preferences rather than from the form; only the three
			// passwords are typed.
			String username = SdkPreferences.getInstance(getActivity()).getUserName();
			String old = oldPassword.getText().toString();
			String newp = newPassword.getText().toString();
			String checkp = reenterPassword.getText().toString();

			// The checks run in order and the first to fail shows a toast, shakes its field and
			// returns before any request is built.
			if (TextUtils.isEmpty(old)) {
				Toast.makeText(
						getActivity(),
						userCenter
								.getResources()
								.getString(
										ResourceUtils
												.getStringId(getActivity(),
														"com_prinevia_paysdk_string_wrong_password")),
						Toast.LENGTH_LONG).show();

				oldPassword.startAnimation(shakeAnim);
				return;
			}

			// The new password must be 6 to 20 ASCII letters or digits: "abc12" fails on length
			// and "abc_123" fails on the underscore.
			if (TextUtils.isEmpty(newp)
					|| !newp.matches("^[0-9a-zA-Z]{6,20}$")) {
				Toast.makeText(
						getActivity(),
						userCenter
								.getResources()
								.getString(
										ResourceUtils
												.getStringId(getActivity(),
														"com_prinevia_paysdk_string_password_not_match")),
						Toast.LENGTH_LONG).show();

				newPassword.startAnimation(shakeAnim);
				return;
			}

			if (TextUtils.isEmpty(checkp)
					|| !checkp.matches("^[0-9a-zA-Z]{6,20}$")) {
				Toast.makeText(
						getActivity(),
						userCenter
								.getResources()
								.getString(
										ResourceUtils
												.getStringId(getActivity(),
														"com_prinevia_paysdk_string_password_not_match")),
						Toast.LENGTH_LONG).show();

				reenterPassword.startAnimation(shakeAnim);
				return;
			}

			// Matching is checked only after both fields pass the format, so "abcdef" against
			// "abcdeg" reaches here and gets the two-passwords message.
			if (!newp.equals(checkp)) {
				reenterPassword.startAnimation(shakeAnim);
				Toast.makeText(
						getActivity(),
						userCenter
								.getResources()
								.getString(
										ResourceUtils
												.getStringId(getActivity(),
														"com_prinevia_paysdk_string_twopassword_not_match")),
						Toast.LENGTH_LONG).show();

				return;
			}

			UpdatePasswordRequest req = new UpdatePasswordRequest();
			req.setUsername(username);
			req.setOldPassword(old);
			req.setNewPassword(newp);

			UpdatePasswordTask task = new UpdatePasswordTask(getActivity()) {
                @Override
                protected void onStart() {
                    showProgress();
                }

                @Override
                protected void onSuccess(UpdatePasswordResponse response) {
                    super.onSuccess(response);
                    hideProgress();
                    // Code 0 returns to the main panel before the toast; any other code keeps the
                    // form open with the server's message.
                    if (response.getCode() == 0) {
                        showView(centerMain);
                        Toast.makeText(getActivity(), "Update Success", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onError(NetworkException e) {
                    super.onError(e);
                    hideProgress();
                    // Every NetworkException shows this same message, whatever its cause.
                    Toast.makeText(getActivity(), "Timeout Update Failed", Toast.LENGTH_LONG).show();
                }
            };
			task.execute(req);

		} else if (v.equals(forgetTv)) {
			requestValidate(2);
		}
	}

	/**
	 * Builds the bind form and keeps its fields in members, so submitBindEmail can read emailEdt
	 * when bindBtn routes the click back through onClick. The email is prefilled only when the
	 * validation response carries a non-empty one.
	 */
	private void showBindEmailView(final ValidateResponse response) {
		View view = LayoutInflater.from(getActivity()).inflate(
				ResourceUtils.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_bind_email"), null);

		passwordEdt = (EditText) view.findViewById(ResourceUtils.getId(
				getActivity(), "password_edt"));
		emailEdt = (EditText) view.findViewById(ResourceUtils.getId(getActivity(),
				"email_edt"));

		if (!TextUtils.isEmpty(response.getEmail()))
			emailEdt.setText(response.getEmail());

		bindBtn = (Button) view.findViewById(ResourceUtils.getId(getActivity(),
				"bind_btn"));
		bindBtn.setOnClickListener(this);
		// MATCH_PARENT in both directions makes the panel fill the LinearLayout container it is
		// added to.
		view.setLayoutParams(new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		showView(view);
	}

	/**
	 * Sends the user id from stored preferences, and the response code decides which panel opens.
	 */
	private void requestValidate(int type) {
		ValidateRequest request = new ValidateRequest();
		request.setUserId(SdkPreferences.getInstance(getActivity()).getUserId());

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
                    // A null response and any code other than 0 or 242 produce the same failure
                    // toast as a network error.
                    if (response != null) {
                        if (response.getCode() == 0) {

                            showBindEmailView(response);

                        } else if (response.getCode() == 242) {
                            // An email is already bound: offer password recovery instead
                            showFindPasswordView(response.getEmail(), response.getUserName());
                        } else
                            Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected void onError(NetworkException e) {
                    super.onError(e);
                    hideProgress();
                	Toast.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
                }

            };

		task.execute(request);
	}

	/**
	 * Checks the typed address locally, and only a match leads to a request with the stored
	 * username.
	 */
	private void submitBindEmail() {
		String email = emailEdt.getText().toString();

		if (!email
				.matches("^([.|a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
			emailEdt.startAnimation(shakeAnim);
			Toast.makeText(
					getActivity(),
					userCenter
							.getResources()
							.getString(
									ResourceUtils
											.getStringId(getActivity(),
													"com_prinevia_paysdk_string_email_not_match")),
					Toast.LENGTH_LONG).show();

			return;
		}

		BindEmailRequest req = new BindEmailRequest();
		req.setUsername(SdkPreferences.getInstance(getActivity()).getUserName());
		req.setEmail(email);

		BindEmailTask task = new BindEmailTask(getActivity()) {

            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onSuccess(BindEmailResponse response) {
                super.onSuccess(response);
                hideProgress();
                // Code 0 shows a confirmation and returns to the main panel; any other code shows
                // the server's message and keeps the form.
                if (response.getCode() == 0) {
                    Toast.makeText(getActivity(), "Email has been send.", Toast.LENGTH_LONG).show();
                    showView(centerMain);
                } else {
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                hideProgress();
            	Toast.makeText(getActivity(), "Bind Failed", Toast.LENGTH_LONG).show();
            }

        };

		task.execute(req);

	}

	/**
	 * The form's fields are reassigned each time this panel is built, so onClick always reads the
	 * widgets of the panel currently shown.
	 */
	private void showUpdatePasswordView() {
		View view = LayoutInflater.from(getActivity()).inflate(
				ResourceUtils.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_update_password"), null);

		oldPassword = (EditText) view.findViewById(ResourceUtils.getId(
				getActivity(), "old_password"));
		newPassword = (EditText) view.findViewById(ResourceUtils.getId(
				getActivity(), "new_password"));

		reenterPassword = (EditText) view.findViewById(ResourceUtils.getId(
				getActivity(), "reenter_password"));

		updateBtn = (Button) view.findViewById(ResourceUtils.getId(getActivity(),
				"update_btn"));
		updateBtn.setOnClickListener(this);

		// The forget link also routes through onClick, where it starts a fresh validation request.
		forgetTv = (TextView) view.findViewById(ResourceUtils.getId(userCenter,
				"forget_tv"));
		forgetTv.setOnClickListener(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		showView(view);
	}

	/**
	 * Shows the username and email from the validation response; the email set here is what the
	 * recovery request sends when findPwdBtn is clicked.
	 */
	private void showFindPasswordView(String email, String userName) {
		View view = LayoutInflater.from(getActivity()).inflate(
				ResourceUtils.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_find_password"), null);

		findUsernameTv = (TextView) view.findViewById(ResourceUtils.getId(
				getActivity(), "findusername_tv"));

		emailTv = (TextView) view
				.findViewById(ResourceUtils.getId(getActivity(), "email_tv"));
		noticeTv = (TextView) view.findViewById(ResourceUtils.getId(getActivity(),
				"notice_tv"));
		findPwdBtn = (Button) view.findViewById(ResourceUtils.getId(getActivity(),
				"find_pwd_btn"));
		findPwdBtn.setOnClickListener(this);

		findUsernameTv.setText(userName);
		emailTv.setText(email);
		noticeTv.setText(userCenter
				.getResources()
				.getString(
						ResourceUtils
								.getStringId(userCenter,
										"com_prinevia_paysdk_string_securityfragment_sent_email_notify")));
		view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		showView(view);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 100 pops the fragment at once, skipping the panel check below.
		if (keyCode == 100) {
			userCenter.popFragment();
			return false;
		}
		// Return to the main panel first; leave the fragment only from there
		if (currentView != null && !currentView.equals(centerMain)) {
			showView(centerMain);
		} else {
			centerMain = null;
			userCenter.popFragment();
		}

		// Both paths return false.
		return false;
	}

	/**
	 * The container holds one panel at a time; updating currentView here lets onKeyDown tell
	 * whether a form is showing.
	 */
	private void showView(View view) {

		container.removeAllViews();
		currentView = view;
		container.addView(currentView);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shows a pressed background on ACTION_DOWN and clears it on ACTION_UP, where resource 0
		// removes the background.
		if (v.equals(bindEmailView)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(ResourceUtils.getDrawableId(userCenter,
						"com_prinevia_paysdk_pressed_bg"));
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(0);
			}
		} else if (v.equals(findPwdView)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(ResourceUtils.getDrawableId(userCenter,
						"com_prinevia_paysdk_pressed_bg"));
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(0);
			}
		} else if (v.equals(resetPwdView)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(ResourceUtils.getDrawableId(userCenter,
						"com_prinevia_paysdk_pressed_bg"));
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(0);
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still receives the
		// tap and onClick runs.
		return false;
	}
}
