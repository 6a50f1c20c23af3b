/*
 * Shows a read-only list of FAQ entries inside UserCenterActivity. onCreateView inflates the
 * layout, shows the progress view and calls loadFaq at once, so a request is sent every time the
 * view is created. On success the progress view is hidden and the list gets a FaqAdapter over the
 * returned items, which reuses row views through a FaqViewHolder kept as each row's tag. Any key
 * passed to onKeyDown pops the fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

import java.util.List;

public class FaqFragment extends PayBaseFragment {

    private View rootView;
    private LinearLayout progressView;

    private ListView dataList;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                "com_prinevia_paysdk_layout_questionandanswer"), null);
        // The root is inflated with a null parent, so its XML layout params are lost and
        // MATCH_PARENT params are set here instead.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        dataList = (ListView) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "data_list"));
        progressView = (LinearLayout) rootView.findViewById(ResourceUtils.getId(getActivity(),
                "progress"));
        // The progress view stays visible until onSuccess hides it.
        progressView.setVisibility(View.VISIBLE);
        loadFaq();
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        ((UserCenterActivity) getActivity()).setTitleText("FAQ");
    }

    private void loadFaq() {

        // The request is sent with no fields set.
        FaqRequest request = new FaqRequest();
        FaqTask faqTask = new FaqTask(getActivity()) {

            @Override
            protected void onStart() {

                super.onStart();
            }

            @Override
            protected void onSuccess(FaqResponse result) {

                super.onSuccess(result);
                progressView.setVisibility(View.GONE);
                dataList.setVisibility(View.VISIBLE);
                // The items list from the response must be non-null, because getCount calls size()
                // on it. The inherited userCenter is the context for the row inflater.
                dataList.setAdapter(new FaqAdapter(userCenter, result.getItems()));
            }

            @Override
            protected void onError(NetworkException e) {

                super.onError(e);
            }
        };

        faqTask.execute(request);
    }

    class FaqViewHolder {
        TextView questionText;
        TextView answerText;
    }

    class FaqAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<FaqItem> items;

        public FaqAdapter(Context context, List<FaqItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaqViewHolder faqViewHolder = null;
            if (convertView == null) {
                faqViewHolder = new FaqViewHolder();
                convertView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                        "com_prinevia_paysdk_layout_question_answer_item"), null);
                TextView questionText = (TextView) convertView.findViewById(ResourceUtils
                        .getId(getActivity(), "question_tv"));
                TextView answerText = (TextView) convertView.findViewById(ResourceUtils.getId(
                        getActivity(), "answer_tv"));
                questionText.setText(items.get(position).getQuestion());
                answerText.setText(items.get(position).getAnswer());
                faqViewHolder.questionText = questionText;
                faqViewHolder.answerText = answerText;
                convertView.setTag(faqViewHolder);

            } else {
                faqViewHolder = (FaqViewHolder) convertView.getTag();
                faqViewHolder.questionText.setText(items.get(position).getQuestion());
                faqViewHolder.answerText.setText(items.get(position).getAnswer());
            }
            return convertView;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        userCenter.popFragment();
        return false;
    }

}
