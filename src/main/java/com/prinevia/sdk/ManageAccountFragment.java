/*
 * Lets a user sign in to an existing account or register a new one inside UserCenterActivity,
 * sending the password encrypted with a public key taken from the fragment arguments. onAttach
 * reads country, pubkey and action_login. When action is 1, a successful login or registration
 * sets RESULT_OK and finishes the activity; other values go on to SecurityCenterFragment through
 * showStatus. The login view is shown first, and the register link replaces the container's
 * contents with a newly inflated register form. currentView tracks which form is showing so
 * onKeyDown can switch back before leaving. A successful login or registration stores the user id
 * and user name in SdkPreferences and clears the temp-user flag.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

public class ManageAccountFragment extends PayBaseFragment implements OnClickListener {

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText regUsernameEdit;
    private EditText regPasswordEdit;
    private EditText regEmailEdit;
    private EditText confirmPasswordEdit;
    private Button loginButton;
    private LinearLayout registLinear;
    private View rootView;
    private LinearLayout registButton;
    private Button regSubmitButton;
    /**
     * Stays null until the register form is first opened, and is rebuilt every time it is opened.
     */
    private View registView;
    /**
     * Holds either registLinear or registView; onKeyDown compares it with registView to decide
     * whether to go back to registLinear.
     */
    private View currentView;
    private LinearLayout container;
    /**
     * Public key passed to CryptoUtil.encrypt for both the login and the registration password.
     */
    private String pubKey;
    private String country;
    /**
     * Read from the "action_login" argument; 1 selects the finish-with-result paths, and
     * Bundle.getInt gives 0 when the key is absent.
     */
    private int action = 0;
    private Button backButton;

    /**
     * Loaded in onCreateView and shared by every field that fails validation.
     */
    Animation shakeAnimation = null;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // getArguments() must not be null here, or the next line throws; missing string keys yield
        // null.
        Bundle args = getArguments();
        country = args.getString("country");
        pubKey = args.getString("pubkey");
        action = args.getInt("action_login");
    }

    @Override
    public void onResume() {

        super.onResume();
        userCenter.setTitleText(userCenter.getResources().getString(
                ResourceUtils.getStringId(userCenter,
                        "com_prinevia_paysdk_string_manageaccountfragment_title")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With action 1, fetchUserInfo runs before the view is inflated.
        if (action == 1) {
            fetchUserInfo();
        }
        shakeAnimation = AnimationUtils.loadAnimation(userCenter,
                ResourceUtils.getAnimId(userCenter, "com_prinevia_paysdk_shake"));
        rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                "com_prinevia_paysdk_layout_manage_account"), null);
        registLinear = (LinearLayout) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "reg_linear"));
        // The view onKeyDown puts back into the container when the user leaves the register form.
        currentView = registLinear;

        usernameEdit = (EditText) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "username_edt"));
        loginButton = (Button) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "login_btn"));
        passwordEdit = (EditText) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "password_edt"));

        registButton = (LinearLayout) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "regist_linear"));
        this.container = (LinearLayout) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "mcontainer"));
        registButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        return rootView;
    }

    /**
     * Inflates a new register form on each call and rebinds all the reg fields and regSubmitButton
     * to it, so text typed in an earlier form is lost.
     */
    private View createRegisterView() {
        View view = LayoutInflater.from(getActivity()).inflate(
                ResourceUtils.getLayoutId(getActivity(),
                        "com_prinevia_paysdk_layout_regist_account"), null);
        regUsernameEdit = (EditText) view.findViewById(ResourceUtils.getId(getActivity(),
                "username"));
        regPasswordEdit = (EditText) view.findViewById(ResourceUtils.getId(getActivity(),
                "password"));
        regSubmitButton = (Button) view.findViewById(ResourceUtils.getId(getActivity(),
                "submit_btn"));
        confirmPasswordEdit = (EditText) view.findViewById(ResourceUtils.getId(getActivity(),
                "confirm_pwd"));
        regEmailEdit = (EditText) view.findViewById(ResourceUtils.getId(getActivity(), "email"));
        regSubmitButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Utils.hideSoftInput(userCenter);
        if (v.equals(registButton)) {
            // The container is emptied before the register form is added, so only one form is
            // shown at a time.
            container.removeAllViews();
            registView = createRegisterView();
            currentView = registView;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            registView.setLayoutParams(params);
            container.addView(registView);
        } else if (v.equals(loginButton)) {
            doLogin();
        } else if (v.equals(regSubmitButton)) {
            doRegister();
        } else if (v.equals(backButton)) {
            userCenter.popFragment();
            userCenter.addFragment(new SecurityCenterFragment(), cyUserId, amount, currency,
                    false);
        }
    }

    /**
     * Empty fields are checked username first, then password; the first empty one shakes and
     * nothing is sent. If encryption throws, the stack trace is printed and the method returns
     * without a request or a message to the user.
     */
    private void doLogin() {
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(username)) {
            usernameEdit.startAnimation(shakeAnimation);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEdit.startAnimation(shakeAnimation);
            return;
        }

        LoginBindRequest loginRequest = new LoginBindRequest();
        loginRequest.setUserName(username);
        // The user id currently stored in SdkPreferences is sent as the temporary user id.
        loginRequest.setTempUserId(SdkPreferences.getInstance(getActivity()).getUserId());
        try {
            loginRequest.setPassword(CryptoUtil.encrypt(password, pubKey));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        LoginTask loginTask = new LoginTask(getActivity()) {

            @Override
            protected void onStart() {

                super.onStart();
                showProgress();
            }

            @Override
            protected void onSuccess(LoginResponse result) {

                super.onSuccess(result);
                hideProgress();
                // The login code is compared as an int, and 0 is the only success value.
                if (result.getCode() == 0) {
                    ToastUtils.makeText(
                            getActivity(),
                            userCenter
                                    .getResources()
                                    .getString(
                                            ResourceUtils
                                                    .getStringId(userCenter,
                                                            "com_prinevia_paysdk_string_securityfragment_loginsuccess_toast")),
                            Toast.LENGTH_LONG).show();
                    // Preferences are written before the activity's name label is updated and
                    // before any navigation, so later screens read the new user id.
                    SdkPreferences.getInstance(getActivity()).setUserId(result.getUserId());
                    SdkPreferences.getInstance(getActivity()).setTempUser(false);
                    SdkPreferences.getInstance(getActivity()).setUserName(username);
                    userCenter.setUserNameText(username);
                    if (action == 1) {
                        userCenter.setResult(Activity.RESULT_OK);
                        userCenter.finish();
                    } else {
                        // Without action 1, the account check leads to SecurityCenterFragment
                        // through showStatus, and user info is fetched as well.
                        checkAccountStatus();
                        fetchUserInfo();
                    }
                } else {
                    ToastUtils.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    if (action == 1) {
                        userCenter.setResult(Activity.RESULT_OK);
                    }
                }
            }

            @Override
            protected void onError(NetworkException e) {

                super.onError(e);
                hideProgress();
                ToastUtils.makeText(
                        getActivity(),
                        userCenter.getResources().getString(
                                ResourceUtils.getStringId(userCenter,
                                        "com_mobogenie_paysdk_network_err")), Toast.LENGTH_LONG)
                        .show();
            }
        };

        loginTask.execute(loginRequest);
    }

    /**
     * Pops this fragment and pushes a new SecurityCenterFragment with the given value under
     * "status", passing on the inherited cyUserId, amount and currency.
     */
    private void showStatus(int state) {
        userCenter.popFragment();
        SecurityCenterFragment fragment = new SecurityCenterFragment();
        Bundle args = new Bundle();
        args.putInt("status", state);
        fragment.setArguments(args);
        userCenter.addFragment(fragment, cyUserId, amount, currency, false);
    }

    /**
     * Every outcome ends in showStatus. Code 0 gives status 0 and code 242 gives status 242. Any
     * other code shows the server message and then gives status 0, so code 17 leads to status 0. A
     * null result or a network error shows a toast and also gives status 0.
     */
    private void checkAccountStatus() {
        ValidateRequest request = new ValidateRequest();
        request.setUserId(SdkPreferences.getInstance(getActivity()).getUserId());
        TopUpValidateTask validateTask = new TopUpValidateTask(getActivity()) {

            @Override
            protected void onStart() {
                super.onStart();
                showProgress();
            }

            @Override
            protected void onSuccess(ValidateResponse result) {
                super.onSuccess(result);
                hideProgress();
                if (result != null) {
                    if (result.getCode() == 0) {
                        showStatus(0);
                    } else if (result.getCode() == 242) {
                        showStatus(242);
                    } else {
                        ToastUtils.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG)
                                .show();
                        showStatus(0);
                    }
                } else {
                    ToastUtils.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();
                    showStatus(0);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                hideProgress();
                showStatus(0);
                ToastUtils.makeText(getActivity(), "Valid faied", Toast.LENGTH_LONG).show();

            }
        };
        validateTask.execute(request);
    }

    /**
     * Accepts 3 to 15 ASCII letters or digits; for example "ab" fails and "abc123" passes.
     */
    private boolean isValidUsername(String username) {
        return username.matches("^[0-9a-zA-Z]{3,15}$");
    }

    /**
     * Accepts 6 to 20 ASCII letters or digits; for example "pass_word" fails because of the
     * underscore.
     */
    private boolean isValidPassword(String password) {
        return password.matches("^[0-9a-zA-Z]{6,20}$");
    }

    /**
     * The checks run in a fixed order: username, password, confirmation format, whether the two
     * passwords match, then email. The first failure shakes its field, shows one toast and
     * returns, so only one problem is reported at a time.
     */
    private void doRegister() {
        if (!isValidUsername(regUsernameEdit.getText().toString())
                || !regUsernameEdit.getText().toString().matches("^[0-9a-zA-Z]{3,15}$")) {
            regUsernameEdit.startAnimation(shakeAnimation);
            ToastUtils.makeText(
                    getActivity(),
                    userCenter.getResources().getString(
                            ResourceUtils.getStringId(getActivity(),
                                    "com_prinevia_paysdk_string_username_not_match")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isValidPassword(regPasswordEdit.getText().toString())
                || !regPasswordEdit.getText().toString().matches("^[0-9a-zA-Z]{6,20}$")) {
            regPasswordEdit.startAnimation(shakeAnimation);
            ToastUtils.makeText(
                    getActivity(),
                    userCenter.getResources().getString(
                            ResourceUtils.getStringId(getActivity(),
                                    "com_prinevia_paysdk_string_password_not_match")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The confirmation must be non-empty and in the password format, and it uses the same
        // message as the password check.
        if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())
                || !confirmPasswordEdit.getText().toString().matches("^[0-9a-zA-Z]{6,20}$")) {
            confirmPasswordEdit.startAnimation(shakeAnimation);
            ToastUtils.makeText(
                    getActivity(),
                    userCenter
                            .getResources()
                            .getString(
                                    ResourceUtils
                                            .getStringId(getActivity(),
                                                    "com_prinevia_paysdk_string_password_not_match")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The match check runs only after both passwords have passed the format checks.
        if (!regPasswordEdit.getText().toString()
                .equals(confirmPasswordEdit.getText().toString())) {

            confirmPasswordEdit.startAnimation(shakeAnimation);
            ToastUtils.makeText(
                    getActivity(),
                    userCenter.getResources().getString(
                            ResourceUtils.getStringId(getActivity(),
                                    "com_prinevia_paysdk_string_twopassword_not_match")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!TextUtils.isEmpty(regEmailEdit.getText().toString())
                && !regEmailEdit
                        .getText()
                        .toString()
                        .matches(
                                "^([.|a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,}){1,})$")) {
            regEmailEdit.startAnimation(shakeAnimation);
            ToastUtils.makeText(
                    getActivity(),
                    userCenter.getResources()
                            .getString(
                                    ResourceUtils
                                            .getStringId(getActivity(),
                                                    "com_prinevia_paysdk_string_email_not_match")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.setCountry(country);
        registerRequest.setUsername(regUsernameEdit.getText().toString());
        registerRequest.setDeviceId(Utils.getDeviceId(getActivity()));
        // The email is sent even when it is empty.
        registerRequest.setEmail(regEmailEdit.getText().toString());
        registerRequest.setCyUserId(cyUserId);
        try {
            // An encryption failure is handled as in doLogin: the stack trace is printed and
            // nothing is sent.
            registerRequest
                    .setPassword(CryptoUtil.encrypt(regPasswordEdit.getText().toString(), pubKey));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        RegisterTask registerTask = new RegisterTask(getActivity()) {

            @Override
            protected void onStart() {

                super.onStart();
                showProgress();
            }

            @Override
            protected void onSuccess(RegisterResponse result) {

                super.onSuccess(result);
                hideProgress();
                // On code 0 the preferences and name label are updated first. With action 1 the
                // activity then finishes; otherwise it goes straight to status 0 without the
                // account check that login runs.
                if (result.getCode() == 0) {
                    ToastUtils.makeText(
                            getActivity(),
                            userCenter.getString(ResourceUtils.getStringId(userCenter,
                                    "com_prinevia_paysdk_regist_account_success_notice")),
                            Toast.LENGTH_LONG).show();
                    SdkPreferences.getInstance(getActivity()).setUserId(result.getUserId());
                    SdkPreferences.getInstance(getActivity()).setTempUser(false);
                    SdkPreferences.getInstance(getActivity()).setUserName(
                            regUsernameEdit.getText().toString());
                    userCenter.setUserNameText(regUsernameEdit.getText().toString());
                    if (action == 1) {
                        userCenter.setResult(Activity.RESULT_OK);
                        userCenter.finish();
                    } else {
                        showStatus(0);
                    }
                } else {
                    ToastUtils.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            protected void onError(NetworkException e) {

                super.onError(e);
                hideProgress();
                ToastUtils.makeText(
                        getActivity(),
                        ResourceUtils.getStringId(userCenter,
                                "com_mobogenie_paysdk_no_connection"), Toast.LENGTH_LONG)
                        .show();
            }
        };

        registerTask.execute(registerRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == 100 && action != 1) {
            userCenter.popFragment();
            return false;
        }
        if (currentView.equals(registView)) {
            container.removeAllViews();
            container.addView(registLinear);
            currentView = registLinear;
            return false;
        }
        if (action == 1) {
            userCenter.setResult(Activity.RESULT_CANCELED);
            userCenter.finish();
        } else {
            userCenter.popFragment();
        }
        return false;
    }
}
