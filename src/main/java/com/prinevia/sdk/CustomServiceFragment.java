/*
 * Shows a customer-service screen inside UserCenterActivity. The user can submit a question with
 * an optional phone number and email, or tap a row to fetch and list their past questions with
 * answers. onCreateView inflates the layout by resource name through ResourceUtils and wires the
 * submit button and the my-question row to onClick, while onTouch swaps that row's background as
 * it is pressed. Both actions run request tasks whose onStart, onSuccess and onError callbacks
 * show or hide progress and update the views. The submit form and the question list share the
 * screen with only one visible at a time, and onKeyDown uses that visibility to choose between
 * returning to the form and popping the fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.List;

public class CustomServiceFragment extends PayBaseFragment implements OnClickListener,
        OnTouchListener {

    private EditText questionEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private Button submitButton;
    /**
     * Clickable row that opens the question list; it also gets pressed and normal backgrounds from
     * onTouch.
     */
    private RelativeLayout myQuestionLayout;
    private View rootView;
    private ListView questionsList;
    /**
     * Form container that is hidden while the question list is shown and shown again by onKeyDown.
     */
    private ScrollView submitLayout;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host cast to UserCenterActivity in the inherited userCenter field; hosting
        // this fragment in any other activity throws ClassCastException here.
        userCenter = (UserCenterActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent drops the root's XML layout params, so explicit
        // MATCH_PARENT params are set on the root view just below.
        rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                "com_prinevia_paysdk_layout_customer_service"), null);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);

        questionEdit = (EditText) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "question_edt"));
        phoneEdit = (EditText) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "phone_edt"));
        emailEdit = (EditText) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "email_edt"));
        submitButton = (Button) rootView.findViewById(ResourceUtils.getId(
                getActivity(), "submit_btn"));
        myQuestionLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId(
                getActivity(), "my_question_relayout"));
        submitLayout = (ScrollView) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "submit_layout"));
        // The row gets both a click and a touch listener; onTouch returns false, so the click
        // still reaches onClick after the background changes.
        submitButton.setOnClickListener(this);
        myQuestionLayout.setOnClickListener(this);
        myQuestionLayout.setOnTouchListener(this);
        questionsList = (ListView) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "questions_list"));
        return rootView;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it is shown again when the user comes back to this
        // fragment from another one.
        super.onResume();
        ((UserCenterActivity) getActivity()).setTitleText(userCenter.getResources().getString(
                ResourceUtils.getStringId(userCenter,
                        "com_prinevia_paysdk_string_customservicefragment_title")));
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either action runs, so it does not cover the progress
        // indicator or the list.
        Utils.hideSoftInput(userCenter);
        if (v.equals(submitButton)) {
            submitQuestion();
        } else if (v.equals(myQuestionLayout)) {
            QuestionListTask questionListTask = new QuestionListTask(getActivity()) {

                @Override
                protected void onStart() {

                    super.onStart();
                    showProgress();
                }

                @Override
                protected void onSuccess(QuestionListResponse result) {

                    super.onSuccess(result);
                    hideProgress();
                    // On a null result the progress is hidden but the form stays visible and no
                    // list is shown.
                    if (result != null) {
                        submitLayout.setVisibility(View.GONE);
                        questionsList.setVisibility(View.VISIBLE);
                        // The list replaces the form, and the adapter is built over the returned
                        // question list as it stands.
                        questionsList.setAdapter(new CustomServiceAdapter(getActivity(), result
                                .getQuestions()));
                    }

                }

                @Override
                protected void onError(NetworkException e) {

                    super.onError(e);
                    hideProgress();
                }
            };
            QuestionListRequest questionListRequest = new QuestionListRequest();
            questionListRequest.setUserId(SdkPreferences.getInstance(getActivity()).getUserId());
            // Temporary users send the flag "0" and all other users send "1".
            if (SdkPreferences.getInstance(userCenter).isTempUser()) {
                questionListRequest.setTempUserFlag("0");
            } else {
                questionListRequest.setTempUserFlag("1");
            }

            questionListTask.execute(questionListRequest);
        }
    }

    /**
     * Reads all three fields, but only the question is required; phone and email are sent as
     * typed, so they may be empty strings. getText().toString() never returns null here.
     */
    private void submitQuestion() {
        String email = null;
        String phone = null;
        String question = null;
        phone = phoneEdit.getText().toString();
        question = questionEdit.getText().toString();
        email = emailEdit.getText().toString();

        // An empty question shows a toast and returns before any request is built.
        if (TextUtils.isEmpty(question)) {
            ToastUtils.makeText(
                    getActivity(),
                    userCenter
                            .getResources()
                            .getString(
                                    ResourceUtils
                                            .getStringId(userCenter,
                                                    "com_prinevia_paysdk_string_customservicefragment_questionemty_toast")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        SubmitQuestionRequest submitQuestionRequest = new SubmitQuestionRequest();
        submitQuestionRequest.setUserId(SdkPreferences.getInstance(getActivity()).getUserId());
        submitQuestionRequest.setEmail(email);
        submitQuestionRequest.setPhone(phone);
        submitQuestionRequest.setQuestion(question);
        submitQuestionRequest.setAppId(Utils.getAppId(userCenter));
        SubmitQuestionTask submitQuestionTask = new SubmitQuestionTask(getActivity()) {

            @Override
            protected void onStart() {

                super.onStart();
                showProgress();
            }

            @Override
            protected void onSuccess(SubmitQuestionResponse result) {

                super.onSuccess(result);
                hideProgress();
                // Success needs both a non-null result and a code equal to the string "0". For
                // example, code "0" clears the fields and shows the success toast, while code "5"
                // or a null result shows the failure toast and keeps the input so the user can
                // resend it.
                if (result == null || !"0".equals(result.getCode())) {
                    ToastUtils
                            .makeText(
                                    getActivity(),
                                    userCenter
                                            .getResources()
                                            .getString(
                                                    ResourceUtils
                                                            .getStringId(userCenter,
                                                                    "com_prinevia_paysdk_string_customservicefragment_submit_success_failed")),
                                    Toast.LENGTH_LONG).show();
                } else {
                    // The fields are cleared only after a confirmed success.
                    phoneEdit.setText("");
                    questionEdit.setText("");
                    emailEdit.setText("");
                    ToastUtils
                            .makeText(
                                    getActivity(),
                                    userCenter
                                            .getResources()
                                            .getString(
                                                    ResourceUtils
                                                            .getStringId(userCenter,
                                                                    "com_prinevia_paysdk_string_customservicefragment_submit_success_toast")),
                                    Toast.LENGTH_LONG).show();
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
        submitQuestionTask.execute(submitQuestionRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == 100) {
            userCenter.popFragment();
        } else {
            if (questionsList.getVisibility() == View.VISIBLE) {
                questionsList.setVisibility(View.GONE);
                submitLayout.setVisibility(View.VISIBLE);
            } else {
                userCenter.popFragment();
            }
        }
        return false;
    }

    /**
     * Caches a row's two text views and is stored as the row view's tag, so recycled rows skip
     * findViewById.
     */
    class QuestionViewHolder {
        TextView questionText;
        TextView answerText;
    }

    /**
     * Works on the question list it is given; that list must be non-null, or getCount throws.
     */
    class CustomServiceAdapter extends BaseAdapter {
        private List<QuestionItem> questions;
        private LayoutInflater inflater;

        public CustomServiceAdapter(Context context, List<QuestionItem> questions) {
            this.questions = questions;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable if the list changes.
            return position;
        }

        /**
         * A new row is inflated and its holder is attached when convertView is null; otherwise the
         * holder is read back from the tag and its views are refilled for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionViewHolder questionViewHolder = null;
            if (convertView == null) {
                questionViewHolder = new QuestionViewHolder();
                convertView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                        "com_prinevia_paysdk_layout_question_answer_item"), null);
                TextView questionText = (TextView) convertView.findViewById(ResourceUtils
                        .getId(getActivity(), "question_tv"));
                TextView answerText = (TextView) convertView.findViewById(ResourceUtils.getId(
                        getActivity(), "answer_tv"));
                // The question and its detail are joined with a newline, so a question "Refund"
                // with detail "Paid twice" shows as two lines.
                questionText.setText((questions.get(position).getQuestion() + "\n" + questions
                        .get(position).getDetail()));
                // On a fresh row an empty answer leaves the answer view with the text it has from
                // the layout.
                if (!TextUtils.isEmpty(questions.get(position).getAnswer())) {
                    answerText.setText(questions.get(position).getAnswer());
                }
                questionViewHolder.questionText = questionText;
                questionViewHolder.answerText = answerText;
                convertView.setTag(questionViewHolder);
            } else {
                questionViewHolder = (QuestionViewHolder) convertView.getTag();
                questionViewHolder.questionText.setText(questions.get(position).getQuestion() + "\n"
                        + questions.get(position).getDetail());
                if (!TextUtils.isEmpty(questions.get(position).getAnswer())) {
                    questionViewHolder.answerText.setText(questions.get(position).getAnswer());
                } else {
                    // A recycled row must clear its answer, or the answer of the row it last
                    // showed would stay visible.
                    questionViewHolder.answerText.setText("");
                }
            }
            return convertView;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // DOWN sets the pressed background and UP or CANCEL restores the normal one. Other actions
        // leave the background as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                myQuestionLayout.setBackgroundResource(ResourceUtils.getDrawableId(userCenter,
                        "com_prinevia_paysdk_custom_service_normal_bg"));
                break;
            case MotionEvent.ACTION_DOWN:
                myQuestionLayout.setBackgroundResource(ResourceUtils.getDrawableId(userCenter,
                        "com_prinevia_paysdk_custom_service_down_bg"));
                break;
        }
        // Returning false leaves the touch unconsumed, so the view's click handling still fires
        // onClick.
        return false;
    }
}
