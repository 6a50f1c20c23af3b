/*
 * Lists the user's transactions or recharges for a date range and opens the detail of a tapped
 * row. isCharge, read from the arguments or from saved state, picks the title and the request
 * type. onCreateView fills the range with the first and the current day of this month. Tapping a
 * date field opens a picker dialog that writes the date back as YYYY-MM-DD. The search button
 * checks the range, runs TransactionSearchTask and swaps a progress panel for the list while it
 * runs. A row tap fetches that row's detail and then pushes TransactionDetailFragment through the
 * host activity, whether or not the fetch succeeded.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinevia.paysdk.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class TransactionSearchFragment extends PayBaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private View rootView;
	private Button searchButton;
	private EditText startDateEdit;
	private EditText endDateEdit;
	private ListView dataList;
	private DatePicker datePicker;
	private Button sureButton;
	private Button cancelButton;
	private Dialog dialog;
	private LinearLayout progressView;
	private LinearLayout searchLayout;
	/**
	 * Survives view recreation: onCreateView reattaches it, so earlier results reappear when the
	 * view is rebuilt.
	 */
	private OrderListAdapter adapter;
	/**
	 * True lists recharges and false lists transactions; it selects the title and the request
	 * flag.
	 */
	private boolean isCharge = false;
	/**
	 * Set from the search task's onStart until its success or error; onKeyDown reads it.
	 */
	private boolean searching = false;

	@Override
	public void onResume() {
		super.onResume();
		if (isCharge) {
			userCenter
					.setTitleText(userCenter.getResources().getString(
							ResourceUtils.getStringId(
									userCenter,
									"com_prinevia_paysdk_string_transactionserachfragment_title_recharge")));
		} else {
			userCenter
					.setTitleText(userCenter.getResources().getString(
							ResourceUtils
									.getStringId(
											userCenter,
											"com_prinevia_paysdk_string_transactionserachfragment_title_transaction")));
		}

		// Every resume shows the list and hides the progress panel, whatever state a search left
		// them in.
		progressView.setVisibility(View.GONE);
		dataList.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Arguments must be set before attach. A missing "ischarge" leaves isCharge false.
		Bundle bundle = getArguments();
		isCharge = bundle.getBoolean("ischarge");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written so onCreate can read the same keys back after the fragment is recreated.
		outState.putString("amount", amount);
		outState.putString("currency", currency);
		outState.putString("cyuserid", cyUserId);
		outState.putBoolean("ischarge", isCharge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base returns null and that result is ignored; this class builds its own view.
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(ResourceUtils
				.getLayoutId(getActivity(),
						"com_prinevia_paysdk_layout_transaction_search"), null);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		startDateEdit = (EditText) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "start_edt"));
		endDateEdit = (EditText) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "end_edt"));
		searchButton = (Button) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "search_btn"));
		progressView = (LinearLayout) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "progress"));
		searchLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getId(getActivity(), "search_layout"));

		String startDate = "";
		String endDate = "";
		// Calendar.MONTH is zero-based, so one is added and values below ten get a leading zero:
		// index 2 gives 3, then "03", so the range becomes YYYY-03-01 to YYYY-03-DD for today's
		// day DD.
		int month = (Calendar.getInstance().get(Calendar.MONTH) + 1);
		String monthStr;
		if (month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = "" + month;
		}
		int day = Calendar.getInstance().get(Calendar.DATE);
		String dayStr;
		if (day < 10) {
			dayStr = "0" + day;
		} else {
			dayStr = "" + day;
		}

		startDate = Calendar.getInstance().get(Calendar.YEAR) + "-" + monthStr
				+ "-01";
		endDate = Calendar.getInstance().get(Calendar.YEAR) + "-" + monthStr
				+ "-" + dayStr;
		startDateEdit.setText(startDate);
		endDateEdit.setText(endDate);
		startDateEdit.setOnClickListener(this);
		endDateEdit.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		dataList = (ListView) rootView.findViewById(ResourceUtils.getId(
				getActivity(), "data_list"));

		// Only a finished search sets adapter, so the first view shows an empty list with no item
		// listener.
		if (null != adapter) {
			dataList.setAdapter(adapter);
			dataList.setOnItemClickListener(this);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			amount = savedInstanceState.getString("amount");
			currency = savedInstanceState.getString("currency");
			cyUserId = savedInstanceState.getString("cyuserid");
			isCharge = savedInstanceState.getBoolean("ischarge");
			adapter = (OrderListAdapter) savedInstanceState
					.getSerializable("adapter");
		}
	}

	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(userCenter);
		if (v.equals(startDateEdit)) {
			// Ignores the tap while a picker opened earlier is still on screen, so only one dialog
			// is open at a time.
			if (null != datePicker && datePicker.isShown()) {
				return;
			}
			showDatePicker(true, startDateEdit);
		} else if (v.equals(endDateEdit)) {
			if (null != datePicker && datePicker.isShown()) {
				return;
			}
			showDatePicker(false, endDateEdit);
		} else if (v.equals(searchButton)) {
			// With either field empty the order check is skipped and the search still runs with
			// the texts as they are.
			if (!TextUtils.isEmpty(startDateEdit.getText())
					&& !TextUtils.isEmpty(endDateEdit.getText())) {
				// Each text must be three dash-separated integers, or the parse or the index
				// throws. Both dates are built the same way and only compared with each other; a
				// start after the end shows a toast and sends nothing, while equal dates pass.
				String[] startDates = startDateEdit.getText().toString()
						.split("-");
				Date startDate = new Date(Integer.valueOf(startDates[0]),
						Integer.valueOf(startDates[1]),
						Integer.valueOf(startDates[2]));
				String[] endDates = endDateEdit.getText().toString()
						.split("-");
				Date endDate = new Date(Integer.valueOf(endDates[0]),
						Integer.valueOf(endDates[1]),
						Integer.valueOf(endDates[2]));
				if (startDate.after(endDate)) {
					ToastUtils
							.makeText(
									getActivity(),
									userCenter
											.getResources()
											.getString(
													ResourceUtils
															.getStringId(
																	userCenter,
																	"com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time")),
									Toast.LENGTH_LONG).show();

					return;
				}
			}

			TransactionSearchRequest searchRequest = new TransactionSearchRequest();
			if (isCharge) {
				searchRequest.setCharge(true);
			} else {
				searchRequest.setCharge(false);
			}
			// The request carries the mode, both field texts and the stored user id, not the
			// cyUserId field.
			searchRequest.setStartDate(startDateEdit.getText().toString());
			searchRequest.setEndDate(endDateEdit.getText().toString());
			searchRequest.setCyUserId(SdkPreferences.getInstance(getActivity())
					.getUserId());
			TransactionSearchTask task = new TransactionSearchTask(
					getActivity()) {
				@Override
				protected void onStart() {
					super.onStart();
					searching = true;
					showSearchProgress();
				}

				@Override
				protected void onSuccess(
						TransactionSearchResponse response) {
					super.onSuccess(response);
					searching = false;
					hideSearchProgress();
					// A null response only hides the panel. Code 0 with null items shows the
					// empty-result toast and clears the list. Code 0 with items replaces the
					// adapter and listener. Any other code shows the server message.
					if (response != null) {
						if (response.getCode() == 0) {
							if (response.getItems() == null) {
								ToastUtils
										.makeText(
												getActivity(),
												userCenter
														.getResources()
														.getString(
																ResourceUtils
																		.getStringId(
																				userCenter,
																				"com_prinevia_paysdk_string_transactionfragment_search_toast")),
												Toast.LENGTH_LONG).show();
								dataList.setAdapter(null);
								return;
							}
							adapter = new OrderListAdapter(response.getItems(),
									getActivity());
							dataList.setAdapter(adapter);
							dataList.setOnItemClickListener(TransactionSearchFragment.this);
						} else {
							ToastUtils.makeText(userCenter,
									response.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}

				@Override
				protected void onError(NetworkException e) {
					// searching is cleared before the base handler runs; then the list comes back
					// and a generic network error toast is shown.
					searching = false;
					super.onError(e);
					hideSearchProgress();
					ToastUtils
							.makeText(
									getActivity(),
									userCenter
											.getResources()
											.getString(
													ResourceUtils
															.getStringId(
																	userCenter,
																	"com_mobogenie_paysdk_network_err")),
									Toast.LENGTH_LONG).show();
				}
			};
			task.execute(searchRequest);
		}
	}

	/**
	 * Builds a new dialog on every call and overwrites dialog, datePicker and both buttons, which
	 * the handlers below and onClick read.
	 */
	private void showDatePicker(final boolean isStart, final EditText editText) {
		dialog = new Dialog(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
				"com_prinevia_paysdk_time_picker"), null);
		datePicker = (DatePicker) view.findViewById(ResourceUtils.getId(
				getActivity(), "dpPicker"));
		sureButton = (Button) view.findViewById(ResourceUtils.getId(
				getActivity(), "sure"));
		cancelButton = (Button) view.findViewById(ResourceUtils.getId(
				getActivity(), "cancel"));

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Picker months are zero-based: an empty field opens at today, otherwise the field's month
		// is lowered by one, so "03" opens at index 2.
		if (TextUtils.isEmpty(editText.getText().toString())) {
			datePicker.init(year, month, day, null);
		} else {
			String dateStr = editText.getText().toString();
			String[] dates = dateStr.split("-");
			datePicker.init(Integer.valueOf(dates[0]),
					Integer.valueOf(dates[1]) - 1, Integer.valueOf(dates[2]),
					null);
		}

		sureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds the one back and pads with a leading zero via string concatenation: month
				// index 8 gives "9", then "09"; day 5 gives "05".
				String month = datePicker.getMonth() + 1 + "";
				String day = datePicker.getDayOfMonth() + "";
				if ((datePicker.getMonth() + 1) < 10) {
					month = 0 + month;
				}
				if (datePicker.getDayOfMonth() < 10) {
					day = 0 + day;
				}
				// isStart picks the field that receives the date; editText only supplies the
				// starting value.
				if (isStart) {
					startDateEdit.setText(datePicker.getYear() + "-" + month
							+ "-" + day);
				} else {
					endDateEdit.setText(datePicker.getYear() + "-" + month
							+ "-" + day);
				}

				// Closing the dialog detaches the picker, so isShown turns false and onClick opens
				// pickers again.
				dismissDatePicker();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDatePicker();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * On code 0 the item first receives the returned detail; on any other code a toast shows the
	 * server message. Success and network error both end by pushing the detail screen with the
	 * item.
	 */
	public void showTransactionDetail(final TransactionItem item) {
		TransactionDetailRequest detailRequest = new TransactionDetailRequest();
		detailRequest.setOrderId(item.getOrderId());
		TransactionDetailTask task = new TransactionDetailTask(userCenter) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onSuccess(TransactionDetailResponse response) {
				super.onSuccess(response);
				hideProgress();
				if (response.getCode() == 0) {
					item.setDetail(response.getDetail());
				} else {
					ToastUtils.makeText(userCenter, response.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				// The item goes under "searchresult", and the host also gets this screen's account
				// values and mode.
				Bundle bundle = new Bundle();
				TransactionDetailFragment fragment = new TransactionDetailFragment();
				bundle.putSerializable("searchresult", item);
				fragment.setArguments(bundle);
				userCenter.addFragment(fragment, cyUserId, amount,
						currency, isCharge);
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideProgress();
				Bundle bundle = new Bundle();
				TransactionDetailFragment fragment = new TransactionDetailFragment();
				bundle.putSerializable("searchresult", item);
				fragment.setArguments(bundle);
				userCenter.addFragment(fragment, cyUserId, amount,
						currency, isCharge);
			}
		};
		task.execute(detailRequest);
	}

	private void dismissDatePicker() {
		// dialog stays null until the first picker is shown.
		if (dialog != null) {
			dialog.cancel();
		}
	}

	private void showSearchProgress() {
		progressView.setVisibility(View.VISIBLE);
		dataList.setVisibility(View.GONE);
	}

	private void hideSearchProgress() {
		progressView.setVisibility(View.GONE);
		dataList.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 100: return key code used by the SDK
		if (keyCode == 100) {
			userCenter.popFragment();
			return false;
		} else {
			if (searching) {
				return true;
			} else {
				userCenter.popFragment();
				return false;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast needs the list's adapter to be an OrderListAdapter, the only adapter type this
		// class sets.
		TransactionItem searchResultItem = (TransactionItem) ((OrderListAdapter) parent
				.getAdapter()).getItem(position);
		showTransactionDetail(searchResultItem);
	}
}
