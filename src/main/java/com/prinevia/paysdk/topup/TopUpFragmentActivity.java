/*
 * Shows a wallet top-up screen. It sizes its header, title bar, body and notice areas from the
 * screen's longer side, then fetches the payment channel list; for a zero-amount order it also
 * fetches the user token and then the balance. Channels that can't run on this device are dropped,
 * and the rest become image buttons. Picking one loads either its own products or the
 * response-wide list. Tapping a product builds a new Order with the channel and token details as
 * JSON and starts the payment activity for a result. Success is passed back to the caller, while
 * back, home or a load failure finishes with an error code extra.
 */
package com.prinevia.paysdk.topup;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.BalanceRequest;
import com.prinevia.sdk.ChannelIcons;
import com.prinevia.sdk.ChannelListRequest;
import com.prinevia.sdk.ChannelListResponse;
import com.prinevia.sdk.ChannelListTask;
import com.prinevia.sdk.NetworkException;
import com.prinevia.sdk.ImageCache;
import com.prinevia.sdk.ImageLoader;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.UserInfoTask;
import com.prinevia.sdk.UserTokenRequest;
import com.prinevia.sdk.UserTokenResult;
import com.prinevia.sdk.UserTokenTask;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.ToastUtils;
import com.prinevia.sdk.LogCollector;
import com.prinevia.sdk.LogEntry;
import com.prinevia.sdk.LogParam;
import com.prinevia.sdk.AmountHolder;
import com.prinevia.sdk.PayChannel;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUpFragmentActivity extends FragmentActivity implements OnItemClickListener {

	private View channelsInfoView;

	private LinearLayout channelsLayout;

	/**
	 * Set by onChannelSelected; ProductAdapter and onItemClick both read it, so products can only
	 * be listed or bought after a channel has been chosen.
	 */
	protected PayChannel selectedChannel;
	/**
	 * Incoming order from the "order" extra; supplies country, currency and the caller's user
	 * fields, and a zero amount triggers the token and balance fetch.
	 */
	protected Order order;

	private LoadingDialog loadingDialog;
	private ImageLoader imageLoader;
	/**
	 * Kept from the channel request; holds the shared product list, currency and country used by
	 * the adapter and when building the payment order.
	 */
	private ChannelListResponse channelResponse;

	private TextView amountText;
	private TextView currencyText;
	private TextView productNameText;
	private TextView userNameText;

	private ListView productList;

	private LinearLayout bodyLayout;

	private LinearLayout noticeLayout;
	private LinearLayout headerLayout;
	private LinearLayout titleBarLayout;
	/**
	 * Ten percent of the shorter screen side, set in initScreenSize; in landscape it becomes the
	 * title layout's top margin.
	 */
	private int topMargin = 0;
	private TextView titleText;
	/**
	 * Screen sides in pixels, filled by initScreenSize before any layout height is derived from
	 * them.
	 */
	private int longerSide = 0;
	private int shorterSide = 0;
	private LinearLayout backLayout;
	private LinearLayout titleLayout, homeLayout;

	public int getTopMargin() {
		return topMargin;
	}

	/**
	 * Passes null so the default localized loading text is shown.
	 */
	protected void showLoading() {
		showLoadingDialog(null);
	}

	/**
	 * Creates the dialog once and reuses it, replacing the message each time; show is skipped when
	 * it is already visible, so back-to-back tasks share one dialog.
	 */
	protected void showLoadingDialog(String text) {
		// Null or empty text falls back to the localized loading string.
		if (TextUtils.isEmpty(text)) {
			text = getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading"));
		}

		if (null == loadingDialog) {
			loadingDialog = new LoadingDialog(this, text);
			// The user can't dismiss it; it closes only through hideLoading.
			loadingDialog.setCancelable(false);
			loadingDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					hideLoading();
				}
			});
		}

		loadingDialog.setMessage(text);

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Cancels the single shared dialog; it is a no-op before the first showLoadingDialog call.
	 */
	protected void hideLoading() {
		if (null != loadingDialog) {
			loadingDialog.cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller's orientation extra decides the locked orientation; a missing extra defaults
		// to portrait, and any other value locks landscape.
		boolean isPortrait = getIntent().getIntExtra("orientation",
				Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT;
		int orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setRequestedOrientation(orientation);
		// The image loader must exist before channels load, because fillChannelList uses it for
		// logos with no bundled icon.
		initImageLoader();
		// The order extra must be present; requestChannels and the amount check at the end
		// dereference it.
		order = (Order) getIntent().getSerializableExtra("order");
		setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_dialog_topup"));

		// Screen sides must be measured before the layout heights below are computed from
		// longerSide.
		initScreenSize();

		amountText = (TextView) findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_amount"));
		currencyText = (TextView) findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_currency"));

		productNameText = (TextView) findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_product_name"));
		userNameText = (TextView) findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_user_name"));

		channelsInfoView = findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_channels_info"));

		productList = (ListView) findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_topup_product_list"));

		titleLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "title_linear"));
		homeLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "home_layout"));
		// Home tap leaves the screen as a user cancel.
		homeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCanceled(PaymentErrorCode.USER_CANCELED);
			}
		});
		// Swaps the background on press and restores it on release (the landscape background, or
		// none in portrait); returning false lets the click listener still fire.
		homeLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					homeLayout.setBackgroundResource(ResourceUtils.getDrawableId(TopUpFragmentActivity.this,
							"com_prinevia_paysdk_usericon_clicked_bg"));
					break;
				case MotionEvent.ACTION_UP:
					if (TopUpFragmentActivity.this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						homeLayout.setBackgroundResource(ResourceUtils.getDrawableId(TopUpFragmentActivity.this,
								"com_prinevia_paysdk_land_home_linear_bg"));
					} else {
						homeLayout.setBackgroundResource(0);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		productList.setOnItemClickListener(this);

		productNameText.setText(ResourceUtils.getStringId(this, "com_prinevia_paysdk_topup_my_wallet"));

		titleText = (TextView) findViewById(ResourceUtils.getId(this, "title_tv"));
		titleText.setText(getResources().getString(
				ResourceUtils.getStringId(this, "com_prinevia_paysdk_recharge_cents_title_text")));

		headerLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "header"));
		titleBarLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "title"));
		bodyLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "body"));
		noticeLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "bootom_notice"));
		backLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "back_linear"));
		// Heights scale with the longer side; for example, 1920 px gives a header of 480 and a
		// title bar and notice of 120 each.
		int headerLayoutHeight = (int) (longerSide * 0.25d);
		int titleBarLayoutHeight = (int) (longerSide * 0.0625);
		int bottomHeight = (int) (longerSide * 0.0625);
		// Portrait stacks header, title bar, body and notice vertically, with the body filling the
		// space between the title bar and the notice.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					headerLayoutHeight);
			headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					titleBarLayoutHeight);
			titleBarParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
			RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			bodyParams.addRule(RelativeLayout.BELOW, titleBarLayout.getId());
			bodyParams.addRule(RelativeLayout.ABOVE, noticeLayout.getId());
			bodyParams.setMargins(0, 0, 0, 0);
			RelativeLayout.LayoutParams noticeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					bottomHeight);
			noticeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			headerLayout.setLayoutParams(headerParams);
			titleBarLayout.setLayoutParams(titleBarParams);
			bodyLayout.setLayoutParams(bodyParams);
			noticeLayout.setLayoutParams(noticeParams);
		} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// The back button is only wired up in landscape.
			backLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finishCanceled(PaymentErrorCode.USER_CANCELED);
				}
			});
			RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(
					longerSide * 67 / 100, LayoutParams.MATCH_PARENT);
			bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bodyLayout.setLayoutParams(bodyLayoutParams);
			RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			headerLayoutParams.addRule(RelativeLayout.LEFT_OF, bodyLayout.getId());
			headerLayout.setLayoutParams(headerLayoutParams);
			// Reuses the inflated params so the layout's own rules are kept and only the height
			// changes.
			RelativeLayout.LayoutParams noticeLayoutParams = (RelativeLayout.LayoutParams) noticeLayout
					.getLayoutParams();
			noticeLayoutParams.height = bottomHeight;
			noticeLayout.setLayoutParams(noticeLayoutParams);
			LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					titleBarLayoutHeight);
			titleBarLayout.setLayoutParams(titleBarLayoutParams);
			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
			titleLayoutParams.topMargin = getTopMargin();
			titleLayout.setLayoutParams(titleLayoutParams);
			RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) backLayout.getLayoutParams();
			backParams.height = titleBarLayoutHeight;
			backLayout.setLayoutParams(backParams);
		}
		// Channels are always requested; the token and balance fetch runs only for a zero-amount
		// order.
		requestChannels();
		if (order.getAmount() == 0) {
			requestUserToken();
		}
	}

	/**
	 * Makes the sizes orientation-independent; for example, 1080x1920 gives longerSide 1920,
	 * shorterSide 1080 and topMargin 108.
	 */
	private void initScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		if (screenWidth > screenHeight) {
			longerSide = screenWidth;
			shorterSide = screenHeight;
		} else {
			longerSide = screenHeight;
			shorterSide = screenWidth;
		}
		topMargin = (int) (shorterSide * 0.1);
	}

	/**
	 * Exchanges the caller's user id for SDK user details; on success it stores the name, id and
	 * channel type in SdkPreferences and chains into requestBalance, while a null or unsuccessful
	 * result only hides the loading dialog.
	 */
	public void requestUserToken() {
		UserTokenRequest request = new UserTokenRequest();
		request.setCpUserId(order.getCpUserId());

		new UserTokenTask(this) {

			@Override
			protected void onStart() {
				super.onStart();

				showLoading();
			}

			@Override
			protected void onSuccess(UserTokenResult result) {
				super.onSuccess(result);
				hideLoading();
				if (null != result) {
					if (result.isSuccess()) {
						SdkPreferences.getInstance(TopUpFragmentActivity.this).setUserName(result.getUserName());
						SdkPreferences.getInstance(TopUpFragmentActivity.this).setUserId(result.getUserId());
						SdkPreferences.getInstance(TopUpFragmentActivity.this).setChannelType(result.getChannelType());
						requestBalance(result.getUserId());
					}
				}
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideLoading();
			}
		}.execute(request);
	}

	/**
	 * Fetches the wallet count for the given user and shows it; called after a token success and
	 * from every onResume when an id is stored.
	 */
	public void requestBalance(String userId) {
		BalanceRequest request = new BalanceRequest();
		request.setCyUserId(userId);
		new UserInfoTask(this) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(AmountHolder result) {
				super.onSuccess(result);
				hideLoading();

				int count = result.getCount();
				showAmount(count);
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);

				hideLoading();
			}

		}.execute(request);
	}

	/**
	 * Writes the count as plain digits, with the localized unit label in the currency field.
	 */
	private void showAmount(int count) {

		amountText.setText(count + "");
		currencyText.setText(getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_genies")));
	}

	/**
	 * Builds the channel query from the order's country and currency plus the device's MCC/MNC,
	 * phone number, UI language and logo size.
	 */
	private void requestChannels() {
		ChannelListRequest request = new ChannelListRequest();
		request.setCountry(order.getCountry());
		request.setCurrency(order.getCurrency());
		request.setType("8");
		request.setMccMnc(Utils.getMCCMNC(this));
		request.setPhoneNumber(Utils.getPhoneNumber(this));
		request.setLanguage(getResources().getConfiguration().locale.getLanguage());
		request.setLogoSize(Utils.getLogoSize(getApplicationContext()));

		new ChannelListTask(this) {

			@Override
			protected void onStart() {
				super.onStart();

				showLoadingDialog(null);
			}

			@Override
			protected void onSuccess(ChannelListResponse result) {
				super.onSuccess(result);
				hideLoading();

				channelResponse = result;
				fillChannelList(result);

			}

			// A network failure shows a toast and finishes with CONNECTION_ERROR, since the screen
			// has nothing to offer without channels.
			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideLoading();

				ToastUtils.makeText(
						getApplicationContext(),
						getString(ResourceUtils.getStringId(getApplicationContext(),
								"com_mobogenie_paysdk_no_connection")),
						Toast.LENGTH_LONG).show();// No Network Tip

				finishCanceled(PaymentErrorCode.CONNECTION_ERROR);
			}
		}.execute(request);
	}

	/**
	 * Logs an entry either way; a missing response or category adds an exception message and
	 * finishes with CONNECTION_ERROR before anything is inflated.
	 */
	private void fillChannelList(ChannelListResponse info) {
		LogEntry log = new LogEntry(102);
		if (null == info || info.getCategory() == null) {
			log.addParam(LogParam.ExceptionMsg, "fillChannelList topup exception");
			LogCollector.getInstance().addEntry(log);
			finishCanceled(PaymentErrorCode.CONNECTION_ERROR);
			return;
		}

		LogCollector.getInstance().addEntry(log);

		ChannelListResponse.Category category = info.getCategory();
		List<PayChannel> payChannelsList = category.getChannels();
		LayoutInflater factory = getLayoutInflater();
		// Inflates the channel list layout into channelsInfoView; channelsLayout then receives one
		// image per channel that survives the filter.
		final View item = factory.inflate(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_channel_list"),
				(ViewGroup) channelsInfoView);

		channelsLayout = (LinearLayout) item.findViewById(ResourceUtils.getId(this, "com_prinevia_paysdk_channels_1"));

		TextView categoryName = (TextView) item.findViewById(ResourceUtils.getId(this,
				"com_prinevia_paysdk_category_info"));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		categoryName.setLayoutParams(textParams);
		categoryName.setText(category.getName());

		// Each remaining channel becomes a fixed-size square ImageView tagged with its PayChannel.
		for (PayChannel payChannel : payChannelsList) {

			// skip channels not included for various reasons
			if (payChannel.getCode().equals(String.valueOf(-1))
					|| (payChannel.getCode().equals(String.valueOf(17)) && !FortumoActivity
							.isChannelAvailable(this, order.getCountry()))
					|| (payChannel.getCode().equals(String.valueOf(63)) && !Utils
							.isClassAvailable("net.metaps.sdk.Offer"))
					|| (payChannel.getCode().equals(String.valueOf(64)) && !Utils
							.isClassAvailable("com.tapjoy.TapjoyConnect"))
					|| (payChannel.getCode().equals(String.valueOf(62)) && !Utils
							.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity"))
					|| (payChannel.getCode().equals(String.valueOf(1)) && !Utils
							.isClassAvailable("com.mopay.android.api.MopayActivity"))
					|| ((payChannel.getCode().equals(String.valueOf(13))
							|| payChannel.getCode().equals(String.valueOf(12))
							|| payChannel.getCode().equals(String.valueOf(91))
							|| payChannel.getCode().equals(String.valueOf(90)) || payChannel
							.getCode().equals(String.valueOf(15))) && (!Utils
							.isClassAvailable("com.mimopay.Mimopay") || !Utils
							.isClassAvailable("com.mimopay.merchant.Merchant")))
					|| (payChannel.getCode().equals(String.valueOf(3)) && !Utils
							.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity")) ||
					(payChannel.getCode().equals(String.valueOf(66)) && !Easy2PayActivity
							.isChannelAvailable(this, order.getCountry()))
					|| (payChannel.getCode().equals(String.valueOf(79)) && !PaymentDialogFragment
							.isSimAvailableInCountry(this, order.getCountry()))
					|| (payChannel.getCode().equals(String.valueOf(80)) && !PaymentDialogFragment
							.isSimAvailableInCountry(this, order.getCountry()))
					|| (payChannel.getCode().equals(String.valueOf(71)) && !PaymentDialogFragment
							.isSimAvailableInCountry(this, order.getCountry()))) {
				continue;
			}

			ImageView channelImage = new ImageView(this);
			channelImage.setBackgroundResource(ResourceUtils.getDrawableId(this, "com_mobogenie_paysdk_bg_pressed"));
			// The tag carries the PayChannel that onChannelSelected and highlightChannel read
			// back.
			channelImage.setTag(payChannel);
			// The view id is the numeric channel code, so parseInt throws if a code is not an
			// integer.
			channelImage.setId(Integer.parseInt(payChannel.getCode()));
			channelImage.setContentDescription(payChannel.getName());
			channelImage.setOnClickListener(channelClickListener);
			channelImage.setScaleType(ScaleType.FIT_CENTER);

			int size = getResources().getDimensionPixelSize(
					ResourceUtils.getDimenId(this, "com_prinevia_paysdk_channel_image_width"));
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(size, size);

			channelImage.setLayoutParams(param);
			channelsLayout.addView(channelImage);

			// The lowercased last path segment of the logo URL keys the bundled icon lookup; for
			// example, a URL ending in /Logo.PNG looks up "logo.png".
			Uri logoUrl = Uri.parse(payChannel.getLogoUrl());
			String fileName = "";
			if (logoUrl != null && !TextUtils.isEmpty(logoUrl.getLastPathSegment())) {
				fileName = logoUrl.getLastPathSegment().toLowerCase(Locale.US);
			}

			// bundled icon by logo file name first, then by channel code
			String resName = ChannelIcons.ICONS_BY_FILE.get(fileName);

			int resId = 0;
			if (!TextUtils.isEmpty(resName)) {
				resId = ResourceUtils.getDrawableId(this, resName);
			} else {
				resName = ChannelIcons.ICONS_BY_CODE.get(payChannel.getCode());
				if (!TextUtils.isEmpty(resName)) {
					resId = ResourceUtils.getDrawableId(this, resName);
				}
			}
			// With no bundled drawable found by file name or code, the logo is downloaded and
			// cached through the image loader.
			if (resId == 0) {
				imageLoader.loadImage(payChannel.getLogoUrl(), channelImage);
			} else {
				channelImage.setImageResource(resId);
			}

		}

		// The first shown channel is selected automatically; if every channel was skipped, no
		// product adapter is set.
		if (channelsLayout != null && channelsLayout.getChildCount() > 0) {

			View view = channelsLayout.getChildAt(0);

			onChannelSelected(view);
		}

	}

	/**
	 * Selects the tapped channel, then animates the product list: a slide from the top in
	 * portrait, an alpha animation in landscape.
	 */
	private View.OnClickListener channelClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			onChannelSelected(v);
			// animate
			Animation animation = null;
			if (TopUpFragmentActivity.this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				animation = AnimationUtils.loadAnimation(getApplicationContext(), ResourceUtils.getAnimId(
						getApplicationContext(), "com_prinevia_paysdk_slide_from_top"));
			} else {
				animation = AnimationUtils.loadAnimation(getApplicationContext(), ResourceUtils.getAnimId(
						getApplicationContext(), "com_prinevia_paysdk_from_alpha"));
			}
			productList.startAnimation(animation);

		}
	};

	/**
	 * isCard values 1 and 2 use the channel's own products; any other value uses the response-wide
	 * list, so channelResponse must already be set.
	 */
	private void onChannelSelected(View v) {
		selectedChannel = (PayChannel) v.getTag();
		highlightChannel(v);
		if (selectedChannel.getIsCard() != 2 && selectedChannel.getIsCard() != 1) {
			productList.setAdapter(new ProductAdapter(channelResponse.getProducts()));
		} else {
			productList.setAdapter(new ProductAdapter(selectedChannel.getProducts()));
		}
	}

	/**
	 * A null list counts as empty; rows reuse convertView when one is given.
	 */
	class ProductAdapter extends BaseAdapter {

		private List<ChannelListResponse.Product> items;

		public ProductAdapter(List<ChannelListResponse.Product> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			if (null != items) {
				return items.size();
			} else {
				return 0;
			}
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
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(
						ResourceUtils.getLayoutId(TopUpFragmentActivity.this, "com_prinevia_paysdk_list_item"), null);
			}
			TextView productName = (TextView) view.findViewById(ResourceUtils.getId(TopUpFragmentActivity.this,
					"com_prinevia_paysdk_product_name"));
			TextView productAmount = (TextView) view.findViewById(ResourceUtils.getId(TopUpFragmentActivity.this,
					"com_prinevia_paysdk_amount"));

			ChannelListResponse.Product item = items.get(position);
			// The label shows the token count, and the price comes from the response currency, not
			// the incoming order's.
			productName.setText(formatAmountLabel(item.getTokenCount()));
			String amount = item.getPrice() + " " + channelResponse.getCurrency();
			// For code -2 the price text is not set at all.
			if (!selectedChannel.getCode().equals(String.valueOf(-2))) {
				productAmount.setText(amount);
			}

			return view;
		}

	};

	/**
	 * For example, 500 becomes "500 " followed by the localized unit label; the same text names
	 * the product in the new order.
	 */
	private String formatAmountLabel(int cyCount) {
		return cyCount + " " + getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_genies"));
	}

	/**
	 * Matches by channel id rather than by view, so the child with the same id gets the hover
	 * background and every other child gets the default one.
	 */
	private void highlightChannel(View view) {
		PayChannel payChannel = (PayChannel) view.getTag();

		for (int i = 0; i < channelsLayout.getChildCount(); i++) {
			View child = channelsLayout.getChildAt(i);
			PayChannel channel = (PayChannel) child.getTag();
			if (payChannel.getChannelId().equals(channel.getChannelId())) {

				child.setBackgroundResource(ResourceUtils.getDrawableId(this, "com_prinevia_paysdk_btn_hover_bg"));

			} else {
				child.setBackgroundResource(ResourceUtils.getDrawableId(this, "com_mobogenie_paysdk_bg_pressed"));
			}
		}
	}

	/**
	 * Resumes image loading and refreshes the balance whenever a user id is stored; the caller's
	 * user name takes priority over the stored one, and with neither the text is left unchanged.
	 */
	@Override
	public void onResume() {
		super.onResume();

		imageLoader.setPauseWork(false);

		String userId = SdkPreferences.getInstance(TopUpFragmentActivity.this).getUserId();
		if (!TextUtils.isEmpty(userId)) {
			requestBalance(userId);
		}

		if (!TextUtils.isEmpty(order.getCpUserName())) {
			userNameText.setText(order.getCpUserName());
		} else {
			String userName = SdkPreferences.getInstance(TopUpFragmentActivity.this).getUserName();
			if (!TextUtils.isEmpty(userName)) {
				userNameText.setText(userName);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the image cache once the activity is destroyed.
		imageLoader.closeCache();
	}

	/**
	 * Configures a PNG disk cache in the SDK image directory, gives a quarter of the memory to the
	 * in-memory cache, and turns fade-in off.
	 */
	private void initImageLoader() {
		imageLoader = new ImageLoader(this, Utils.getLogoSize(getApplicationContext()));
		ImageCache.ImageCacheParams cacheConfig = new ImageCache.ImageCacheParams(this, PrineVia.IMAGE_CACHE_DIR);
		cacheConfig.compressFormat = Bitmap.CompressFormat.PNG;
		cacheConfig.setMemCacheSizePercent(0.25f);
		imageLoader.setImageFadeIn(false);
		imageLoader.addImageCache(getSupportFragmentManager(), cacheConfig);
	}

	/**
	 * Builds a fresh Order for the tapped product, separate from the order field; only the caller
	 * user id, order time and app secret are copied from the incoming one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ListAdapter adapter = productList.getAdapter();
		ChannelListResponse.Product item = (ChannelListResponse.Product) adapter.getItem(position);
		// A random UUID with its dashes stripped gives a 32-character order id.
		String orderId = UUID.randomUUID().toString().replaceAll("-", "");
		double amount = item.getPrice();
		Order order = new Order();
		order.setProductName(formatAmountLabel(item.getTokenCount()));
		order.setCountry(channelResponse.getCountry());
		order.setCurrency(channelResponse.getCurrency());

		order.setAmount(amount);
		order.setOrderID(orderId);
		order.setCpUserId(this.order.getCpUserId());
		order.setCpOrderTime(this.order.getCpOrderTime());
		order.setAppSecret(this.order.getAppSecret());
		order.setIsCpDeal(true);
		// Channel and token details travel as a JSON string in productDetail; a JSONException is
		// only printed, and the order goes out with whatever keys were already put.
		JSONObject object = new JSONObject();
		try {
			object.put("channelId", selectedChannel.getChannelId());
			object.put("isCard", selectedChannel.getIsCard());
			object.put("cyToken", item.getTokenCount());
			object.put("cytokenSetId", item.getTokenSetId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		order.setProductDetail(object.toString());

		Intent intent = new Intent();
		intent.setClass(this, PrineViaMainActivity.class);
		intent.putExtra("action_code", PrineVia.ACTION_CODE_DIRECT_PAY);
		// Passes the current configuration orientation so the payment activity matches this
		// screen.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putExtra("order", order);
		startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
			finishWithSuccess(data);
		}else if(resultCode == PrineVia.RESULT_PAY_CODE_ERROR){
			ToastUtils.makeText(
					getApplicationContext(),
					getString(ResourceUtils.getStringId(getApplicationContext(),
							"com_prinevia_paysdk_recharge_unsuccessful")),
					Toast.LENGTH_LONG).show();
		}
	}

	private void finishWithSuccess(Intent intent) {
		setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
		finish();
	}

	private void finishWithFailure(Intent intent) {
		setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
		finish();
	}

	/**
	 * Every exit other than success goes through here: the error code is put under the "ec" extra
	 * with the error result code.
	 */
	private void finishCanceled(PaymentErrorCode canceled) {
		Intent payData = new Intent();
		payData.putExtra("ec", canceled);
		finishWithFailure(payData);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCanceled(PaymentErrorCode.USER_CANCELED);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
