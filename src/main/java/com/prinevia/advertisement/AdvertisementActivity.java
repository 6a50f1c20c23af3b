/*
 * Shows ads passed in the launching Intent and closes after a given number of seconds or when the
 * close icon is tapped. onCreate reads the "ads" and "showtime" extras, schedules finish on a
 * Handler and binds the list to AdItemAdapter. After layout, onWindowFocusChanged caps the list at
 * two thirds of the screen height. Each row shows its 1-based position, the ad's channel id, and
 * its device id text followed by a tappable return URL.
 */
package com.prinevia.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.PaymentOrder;
import com.prinevia.sdk.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementActivity extends Activity {

	private ArrayList<PaymentOrder> ads;
	/**
	 * Seconds as a decimal string, parsed with Long.valueOf, so "5" closes the screen after 5000
	 * ms; null or non-numeric text throws in onCreate.
	 */
	private String showTime;
	private ListView adsListView;
	private ImageView closeIcon;

	/**
	 * Pixel cap set in onCreate to two thirds of the display height, e.g. a 1920 px display gives
	 * 1280.
	 */
	private int maxListHeight = 0;

	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		maxListHeight = dm.heightPixels * 2 / 3;
		setContentView(ResourceUtils.getLayoutId(this,
				"com_prinevia_paysdk_advertise_activity"));
		int orientation = getIntent().getIntExtra(PrineVia.EXTRA_APP_ORIENTATION,
				Configuration.ORIENTATION_PORTRAIT);
		// Any value other than portrait locks landscape. PrineVia.showAdvertisements sends no
		// orientation, so portrait is the default there.
		setRequestedOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		ads = (ArrayList<PaymentOrder>) (getIntent()
				.getSerializableExtra("ads"));
		showTime = getIntent().getStringExtra("showtime");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AdvertisementActivity.this.finish();
			}
		}, Long.valueOf(showTime) * 1000);

		adsListView = (ListView) findViewById(ResourceUtils.getId(this,
				"ads_lv"));
		adsListView.setAdapter(new AdItemAdapter(ads));

		closeIcon = (ImageView) findViewById(ResourceUtils.getId(this,
				"close_icon"));
		closeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdvertisementActivity.this.finish();
			}
		});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Heights are known only after layout, so this check cannot run in onCreate, where the
		// list height would still be 0; it runs again on every focus change.
		if (adsListView.getHeight() >= maxListHeight) {
			LayoutParams param = new LayoutParams(
					LayoutParams.MATCH_PARENT, maxListHeight);
			adsListView.setLayoutParams(param);
		}

	}

	/**
	 * Item ids are just positions, and rows are recycled through a ViewHolder kept in each view's
	 * tag.
	 */
	class AdItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<PaymentOrder> ads;

		public AdItemAdapter(List<PaymentOrder> ads) {
			this.ads = ads;
			inflater = LayoutInflater.from(AdvertisementActivity.this);
		}

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public Object getItem(int position) {
			return ads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates the item layout and looks up its four text views once; a recycled
			// row reuses them from the tag and only rebinds the text.
			if (convertView == null) {
				convertView = inflater.inflate(ResourceUtils
						.getLayoutId(AdvertisementActivity.this,
								"com_prinevia_paysdk_advertise_list_item"), null);
				TextView indexView = (TextView) convertView
						.findViewById(ResourceUtils.getId(
								AdvertisementActivity.this, "index"));
				TextView labelView = (TextView) convertView
						.findViewById(ResourceUtils.getId(
								AdvertisementActivity.this, "adv_label"));
				TextView contentView = (TextView) convertView
						.findViewById(ResourceUtils.getId(
								AdvertisementActivity.this, "adv_content"));
				TextView positionView = (TextView) convertView
						.findViewById(ResourceUtils.getId(
								AdvertisementActivity.this, "position_tv"));

				// indexView and positionView both show the 1-based position, so position 0 shows
				// "1".
				indexView.setText(position + 1 + "");
				positionView.setText(position + 1 + "");
				labelView.setText(ads.get(position).getChannelId());
				contentView.setText(createAdText(ads.get(position)
						.getDeviceId(), ads.get(position).getReturnUrl()));
				// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the
				// URL part would not respond.
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				ViewHolder holder = new ViewHolder();
				holder.indexView = indexView;
				holder.labelView = labelView;
				holder.contentView = contentView;
				holder.positionView = positionView;
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.indexView.setText(position + 1 + "");
				holder.labelView.setText(ads.get(position).getChannelId());
				holder.contentView.setText(createAdText(ads.get(position)
						.getDeviceId(), ads.get(position).getReturnUrl()));
				holder.contentView.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.positionView.setText(position + 1 + "");
			}
			return convertView;
		}

		/**
		 * Joins text and url and makes only the url part clickable, opening it through an
		 * ACTION_VIEW intent. For an 8-character text and a 19-character url, the span covers 8 to
		 * 27.
		 */
		public SpannableStringBuilder createAdText(String text,
				final String url) {
			SpannableStringBuilder adText = new SpannableStringBuilder(text
					+ url);
			ClickableSpan adSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
			};
			// EXCLUSIVE_INCLUSIVE makes characters inserted at the url's end join the link, but
			// not characters inserted before it.
			adText.setSpan(adSpan, text.length(), text.length() + url.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			return adText;
		}

		class ViewHolder {
			TextView indexView;
			TextView labelView;
			TextView contentView;
			TextView positionView;
		}
	}

}
